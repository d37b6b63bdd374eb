/*
 * Draws the inbox navigation: the side rail used on wide screens, and the screen listing group
 * conversations by service and by space, with the row composables they share. The rail measures
 * its free height, asks tuilesRail how many service tiles fit, and moves the remaining services
 * into a "+" dropdown. Groupes either lists every service with collapsible headers whose folded
 * state comes from GroupesReplies, or, when a space id is open, shows that space's head room and
 * its rooms grouped by section. Conversation rows go through LigneAvecMenu, whose long press calls
 * Depot to mark a conversation read or delete it. Data is read from Depot, and navigation is
 * reported to the caller through callbacks.
 */
package ca.dalrilio.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AllInbox
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.Conv
import ca.dalrilio.android.Depot
import ca.dalrilio.android.EspaceParent
import ca.dalrilio.android.Service
import ca.dalrilio.android.aMarquerLus
import ca.dalrilio.android.espacesNonLus
import ca.dalrilio.android.lignesService
import ca.dalrilio.android.nomAffiche
import ca.dalrilio.android.parentDe
import ca.dalrilio.android.peutSupprimer
import ca.dalrilio.android.rangerSalons
import ca.dalrilio.android.t
import ca.dalrilio.android.texteSuppression

// Les vues de la boîte : le rail (écran large) et l'écran des groupes et espaces.

/** Hauteur d'une tuile du rail. */
private val TUILE = 64.dp

/** Sur [place] tuiles libres, combien de [n] services montrer, et faut-il une tuile « + ». */
fun tuilesRail(place: Int, n: Int): TuilesRail =
    if (n <= place) TuilesRail(n, false) else TuilesRail((place - 1).coerceAtLeast(0), true)

/** La tuile « + » : les services qui ne tiennent pas dans le rail. */
@Composable
fun TuilePlus(taille: Dp) {
    // The icon is 60% of the tile size; for example, a 30dp tile gets an 18dp plus sign.
    Box(
        Modifier.size(taille).clip(formeLogo(taille)).background(P.surface),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Filled.Add, null, Modifier.size(taille * 0.6f), tint = P.icone)
    }
}

/** Une tuile du rail : l'icône (surlignée si [choisie]) et son libellé. */
@Composable
private fun Tuile(
    choisie: Boolean,
    libelle: String?,
    point: Boolean = false,
    clic: () -> Unit,
    icone: @Composable () -> Unit,
) {
    // The height is fixed to TUILE because Rail divides its measured height by TUILE to count
    // tiles; if a tile's real height differed, the count would be wrong.
    Column(
        Modifier.fillMaxWidth().height(TUILE).clickable(onClick = clic),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // A 52×36dp pill behind the icon carries the highlight; it is transparent when the tile is
        // not chosen.
        Box(
            Modifier.size(52.dp, 36.dp).clip(forme(18.dp))
                .background(if (choisie) P.choisi else Color.Transparent),
            contentAlignment = Alignment.Center,
        ) {
            // The dot is drawn after the icon, so it sits on top in the pill's top-end corner.
            icone()
            // Un point : il y a du non-lu derrière cette tuile.
            if (point) Box(Modifier.align(Alignment.TopEnd).padding(4.dp).size(8.dp).clip(formeRonde).background(P.accent))
        }
        // The label is skipped when null, as with the Settings tile, which shows only its icon.
        if (libelle != null) Text(
            libelle, color = if (choisie) P.accent else P.textePale, fontSize = 11.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Turns accent-coloured when chosen, the same rule Tuile applies to its label.
 */
@Composable
private fun IconeTuile(icone: ImageVector, choisie: Boolean) =
    Icon(icone, null, Modifier.size(24.dp), tint = if (choisie) P.accent else P.icone)

/**
 * Rail des vues (écran large) : Tout, un service par tuile, Favoris, Canaux, Archives, puis
 * les réglages et « Moi ». Dans l'espace privé, seule la vue des privées.
 */
@Composable
fun Rail(vue: Vue, surReglages: Boolean, surVue: (Vue) -> Unit, surAccueil: () -> Unit) {
    // The private view replaces the whole scrolling list with its single tile.
    val prive = vue == Vue.Privees
    // La vue n'est surlignée que hors des réglages.
    fun choisie(v: Vue) = !surReglages && vue == v
    // 76dp wide, padded by the safe-drawing insets on the vertical sides and the start side only,
    // because the rail sits against the start edge.
    Column(
        Modifier.fillMaxHeight().width(76.dp).fondRail()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Vertical + WindowInsetsSides.Start))
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Weighted to take whatever height is left after the Settings and Moi tiles, so maxHeight
        // is the space available for the scrolling tiles alone.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val haut = maxHeight
            // Trop bas même pour les tuiles fixes : la colonne défile.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (prive) {
                    Tuile(choisie(Vue.Privees), t("Privées"), clic = { surVue(Vue.Privees) }) {
                        IconeTuile(Icons.Filled.Lock, choisie(Vue.Privees))
                    }
                    // Ends this column's content early. The Settings and Moi tiles are outside the
                    // column, so they still appear in the private view.
                    return@Column
                }
                val boite = Depot.inbox
                // The Canaux tile also stays while the Groupes view is open with no groups, so the
                // current view keeps its tile.
                val avecGroupes = Depot.groupes.isNotEmpty() || vue == Vue.Groupes
                // Un seul service : sa vue serait celle de « Tout ».
                val services = servicesConnectes().let { if (it.size > 1) it else emptyList() }
                // Counts the tiles that always sit in the scrolling area: Tout, Favoris and
                // Archives, plus Canaux when it is shown.
                val fixes = if (avecGroupes) 4 else 3
                // Free slots are the whole tiles that fit, minus the fixed ones. For example,
                // 500dp / 64dp truncates to 7, and 7 − 4 = 3 slots; five services then give 2
                // service tiles plus "Plus", while three services fit with no "Plus".
                val tuiles = tuilesRail((haut / TUILE).toInt() - fixes, services.size)
                // Shows a dot when any inbox conversation is unread.
                Tuile(choisie(Vue.Tout), t("Tout"), boite.any { it.unread }, { surVue(Vue.Tout) }) {
                    IconeTuile(Icons.Filled.AllInbox, choisie(Vue.Tout))
                }
                // Only the first tuiles.montres services get their own tile, in the order
                // servicesConnectes returns.
                services.take(tuiles.montres).forEach { s ->
                    Tuile(choisie(Vue.DuService(s)), s.court, boite.any { it.service == s && it.unread },
                        { surVue(Vue.DuService(s)) }) { LogoService(s, 30.dp) }
                }
                // The services not shown as tiles are exactly those dropped from the front of the
                // same list, so each service appears exactly once.
                if (tuiles.plus) {
                    val autres = services.drop(tuiles.montres)
                    // The menu state lives only while this branch is composed; when every service
                    // fits again, the state is discarded.
                    var menu by remember { mutableStateOf(false) }
                    Box {
                        // Highlighted when the current view belongs to one of the overflowed
                        // services, since those services have no tile of their own to highlight.
                        Tuile(!surReglages && autres.any { vue == Vue.DuService(it) }, t("Plus"),
                            clic = { menu = true }) { TuilePlus(30.dp) }
                        // Choosing an entry closes the menu before switching the view.
                        DropdownMenu(menu, { menu = false }, containerColor = P.menu) {
                            autres.forEach { s ->
                                DropdownMenuItem(
                                    text = { Text(s.court, color = P.texteFort) },
                                    leadingIcon = { LogoService(s, 24.dp) },
                                    onClick = { menu = false; surVue(Vue.DuService(s)) },
                                )
                            }
                        }
                    }
                }
                // Favoris and Archives never show an unread dot; only Tout, the service tiles and
                // Canaux compute one.
                Tuile(choisie(Vue.Favoris), t("Favoris"), clic = { surVue(Vue.Favoris) }) {
                    IconeTuile(Icons.Filled.Star, choisie(Vue.Favoris))
                }
                if (avecGroupes) {
                    // A mention counts as unread here even when the unread flag is off.
                    val nonLus = Depot.groupes.any { it.unread || it.mentions > 0 }
                    Tuile(choisie(Vue.Groupes), t("Canaux"), nonLus, { surVue(Vue.Groupes) }) {
                        IconeTuile(Icons.Filled.Forum, choisie(Vue.Groupes))
                    }
                }
                Tuile(choisie(Vue.Archives), t("Archives"), clic = { surVue(Vue.Archives) }) {
                    IconeTuile(Icones.archive, choisie(Vue.Archives))
                }
            }
        }
        // Highlighted whenever the settings are open. Its label is null, so the text is given only
        // as the icon's content description.
        Tuile(surReglages, null, clic = surAccueil) {
            Icon(Icons.Filled.Settings, t("Réglages"), tint = if (surReglages) P.accent else P.icone)
        }
        var menuMoi by remember { mutableStateOf(false) }
        // Never highlighted; a tap only opens the avatar menu, which closes itself through fermer.
        Tuile(false, t("Moi"), clic = { menuMoi = true }) { AvatarMoiAvecNote(26.dp) }
        if (menuMoi) MenuAvatar(fermer = { menuMoi = false })
    }
}

/**
 * Vue des groupes : les espaces et salons de chaque service, le plus récemment actif en haut ;
 * [espace] ouvert montre ses salons par section. [choisie] est la conversation ouverte.
 */
@Composable
fun Groupes(
    choisie: String?,
    large: Boolean,
    espace: String?,
    choisirEspace: (String?) -> Unit,
    ouvrir: (String) -> Unit,
    retiree: (String) -> Unit,
    choisirVue: (Vue) -> Unit,
    reglages: (SectionReglages) -> Unit,
) {
    val ctx = LocalContext.current
    val convs = Depot.groupes
    // From here on, the screen branches on the resolved parent space rather than on the raw espace
    // id.
    val e = espace?.let { parentDe(it, convs) }
    // Enabled only while a space is open, so back closes the space; otherwise the back press goes
    // to the next handler.
    BackHandler(e != null) { choisirEspace(null) }
    // Computed only for an open space, for the top bar's mark-all button; in list mode each
    // service header has its own button.
    val aLire = if (e != null) aMarquerLus(e.service, convs, e.id) else emptyList()
    Scaffold(
        containerColor = P.ecran,
        topBar = {
            BarreHaut(
                title = { Text(e?.let(::nomEspace) ?: t("Canaux"), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    if (e != null) IconButton({ choisirEspace(null) }) { Icon(Icones.retour, t("Retour")) }
                },
                actions = {
                    if (aLire.isNotEmpty()) IconButton({ Depot.marquerTousLus(aLire.map { it.id }) }) {
                        Icon(Icons.Filled.DoneAll, t("Tout marquer comme lu"))
                    }
                },
            )
        },
        bottomBar = { ListeBarreBas(large, Vue.Groupes, choisirVue) },
    ) { p ->
        val services = Service.ordonnes(ServicesCaches.ordre, convs.map { it.service }.distinct())
        // The empty message appears only in list mode; an open space always goes straight to its
        // list.
        if (e == null && services.isEmpty()) {
            Column(
                Modifier.fillMaxSize().padding(p).padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(t("Aucun canal ni espace pour l'instant."), color = P.textePale, fontSize = 15.sp)
                // Sends the user to the accounts section of the settings.
                TextButton({ reglages(SectionReglages.COMPTES) }) { Text(t("Connecter un service"), color = P.accent) }
            }
            // Skips the list entirely when there is nothing to show.
            return@Scaffold
        }
        // Une liste par espace ouvert : chacune repart du haut.
        key(e?.id) {
            // Uses the scaffold's padding as content padding, so the rows scroll behind the top
            // and bottom bars instead of being clipped.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = p) {
                // Item keys carry a prefix per kind ("t-", "s-", "c-", "v-", "p-"), so a space, a
                // section and a conversation with the same id never share a key; LazyColumn throws
                // on duplicate keys.
                if (e != null) {
                    // The head room comes first and is drawn with RangeeEspace in its in-space
                    // form: smaller avatar, no badge.
                    e.tete?.let { tete ->
                        item("t-" + tete.id) { RangeeEspace(tete, tete.id == choisie, true, retiree) { ouvrir(tete.id) } }
                    }
                    // A section with an empty name gets no header, so its rooms follow the
                    // previous items directly.
                    rangerSalons(e.salons).forEach { (section, salons) ->
                        if (section.isNotEmpty()) item("s-$section") { TeteSalons(section) }
                        // Built once per section and invoked by index for each room with the item
                        // scope.
                        val contenu = ConvItemContent(salons, choisie, retiree, ouvrir)
                        items(salons.size, { "c-" + salons[it].id }) { i -> contenu(this, i) }
                    }
                } else services.forEach { s ->
                    val replie = GroupesReplies.replie(ctx, s)
                    // Tapping the header flips the stored folded state; a folded service shows
                    // only its header.
                    item("v-" + s.cle) { TeteService(s, convs, replie) { GroupesReplies.basculer(ctx, s) } }
                    if (!replie) {
                        val lignes = lignesService(s, convs)
                        val contenu = LigneItemContent(lignes, choisie, retiree, ouvrir) { choisirEspace(it) }
                        // Keys depend on the row kind: a parent space uses its id with "p-", and a
                        // single group uses its conversation id with "c-". The "c-" keys cannot
                        // clash with open-space rooms, because the two modes never fill the same
                        // list.
                        items(lignes.size, { i ->
                            when (val l = lignes[i]) {
                                is ca.dalrilio.android.LigneGroupes.Parent -> "p-" + l.e.id
                                is ca.dalrilio.android.LigneGroupes.Espace -> "c-" + l.c.id
                            }
                        }) { i -> contenu(this, i) }
                    }
                }
            }
        }
    }
}

/** Le nom d'un espace, ou son nom générique (« Serveur », « Communauté »). */
private fun nomEspace(e: EspaceParent): String = e.nom.ifEmpty { t(e.generique) }

/** En-tête d'un service : logo, nom, espaces non lus ; un tap le replie. */
@Composable
private fun TeteService(s: Service, convs: List<Conv>, replie: Boolean, basculer: () -> Unit) {
    // The count of unread spaces becomes a badge after the name; at zero there is no badge.
    val nonLus = espacesNonLus(s, convs)
    val aLire = aMarquerLus(s, convs)
    Row(
        Modifier.fillMaxWidth().clickable(onClick = basculer).padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LogoService(s, 22.dp)
        Spacer(Modifier.width(10.dp))
        Text(s.court, color = P.texteFort, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
        if (nonLus > 0) {
            Spacer(Modifier.width(8.dp))
            Pastille(nonLus.toString())
        }
        Spacer(Modifier.weight(1f))
        // Has its own click handler, so tapping it marks everything read without also folding the
        // header.
        if (aLire.isNotEmpty()) IconButton({ Depot.marquerTousLus(aLire.map { it.id }) }) {
            Icon(Icons.Filled.DoneAll, t("Tout marquer comme lu"), tint = P.icone)
        }
        // Shows the action a tap would take: expand when folded, collapse when open.
        Icon(
            if (replie) Icons.Filled.ExpandMore else Icons.Filled.ExpandLess,
            if (replie) t("Déplier") else t("Replier"),
            Modifier.padding(12.dp), tint = P.textePale,
        )
    }
}

/** Titre d'une section de salons. */
@Composable
private fun TeteSalons(nom: String) {
    Text(
        nom.uppercase(), color = P.textePale, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 20.dp, end = 16.dp, top = 14.dp, bottom = 4.dp),
    )
}

/** Marque de droite : mentions, sinon point de non-lu. */
@Composable
private fun MarqueNonLu(nonLu: Boolean, mentions: Int) {
    // Mentions take precedence and show as "@n". A plain dot appears only for unread items without
    // mentions, and nothing appears when there is neither.
    if (mentions > 0) Pastille("@$mentions")
    else if (nonLu) Box(Modifier.size(10.dp).clip(formeRonde).background(P.accent))
}

/** Un espace parent : son salon de tête (ou une icône), son nom et son dernier salon actif. */
@Composable
fun RangeeParent(e: EspaceParent, ouvrir: () -> Unit) {
    // The most recently active room across all of the space's rooms; when the space has none, it
    // is null and the preview line is skipped.
    val recent = e.tous.maxByOrNull { it.time }
    // A mention makes the name bold even when no room counts as unread.
    val gras = e.nonLus > 0 || e.mentions > 0
    Row(
        Modifier.fillMaxWidth().clickable(onClick = ouvrir).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val tete = e.tete
        // Uses the head room's avatar without a service badge, or a generic groups icon when the
        // space has no head room.
        if (tete != null) Avatar(tete, 44.dp, badge = false)
        else Box(Modifier.size(44.dp).clip(forme(12.dp)).background(P.surface), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Groups, null, Modifier.size(24.dp), tint = P.icone)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(nomEspace(e), color = P.texteFort, fontWeight = if (gras) FontWeight.Bold else FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (recent != null) Text(
                "#${recent.name} · ${recent.preview}", color = if (gras) P.texte else P.textePale, fontSize = 13.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // Hidden when temps is zero or negative.
            if (e.temps > 0) Text(heureListe(e.temps), color = P.textePale, fontSize = 12.sp)
            MarqueNonLu(e.nonLus > 0, e.mentions)
        }
        Icon(Icons.Filled.ChevronRight, null, tint = P.textePale)
    }
}

/** Un espace (groupe) seul ; [dansEspace] : le salon de tête d'un espace ouvert, sans logo de service. */
@Composable
fun RangeeEspace(c: Conv, choisie: Boolean, dansEspace: Boolean, retiree: (String) -> Unit, ouvrir: () -> Unit) {
    LigneAvecMenu(c, choisie, retiree, ouvrir) {
        // Inside an open space, the avatar shrinks from 44dp to 36dp and loses its service badge.
        Avatar(c, if (dansEspace) 36.dp else 44.dp, badge = !dansEspace)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(nomAffiche(c), color = P.texteFort, maxLines = 1, overflow = TextOverflow.Ellipsis,
                fontWeight = if (c.unread) FontWeight.Bold else FontWeight.SemiBold)
            // The preview line is dropped when the preview is empty, so the name sits alone.
            if (c.preview.isNotEmpty()) Text(c.preview, color = if (c.unread) P.texte else P.textePale,
                fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.End) {
            // Hidden when time is zero or negative, as in RangeeParent.
            if (c.time > 0) Text(heureListe(c.time), color = P.textePale, fontSize = 12.sp)
            MarqueNonLu(c.unread, c.mentions)
        }
    }
}

/** Un salon d'un espace ouvert : « # » (ou porte-voix pour les annonces) et son nom. */
@Composable
fun RangeeSalon(c: Conv, choisie: Boolean, retiree: (String) -> Unit, ouvrir: () -> Unit) {
    // A mention alone is enough to make the room name bold.
    val vif = c.unread || c.mentions > 0
    LigneAvecMenu(c, choisie, retiree, ouvrir, vertical = 8.dp) {
        // Announcement rooms show a megaphone instead of the "#".
        Icon(if (c.announce) Icons.Filled.Campaign else Icons.Filled.Tag, null, Modifier.size(20.dp), tint = P.textePale)
        Spacer(Modifier.width(10.dp))
        Text(c.name, Modifier.weight(1f), color = if (vif) P.texteFort else P.texte, maxLines = 1,
            overflow = TextOverflow.Ellipsis, fontWeight = if (vif) FontWeight.Bold else FontWeight.Normal)
        MarqueNonLu(c.unread, c.mentions)
    }
}

/** Rangée cliquable ; l'appui long offre « Marquer comme lu » et « Supprimer » (confirmé). */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LigneAvecMenu(
    c: Conv,
    choisie: Boolean,
    retiree: (String) -> Unit,
    ouvrir: () -> Unit,
    vertical: Dp = 10.dp,
    contenu: @Composable RowScope.() -> Unit,
) {
    var menu by remember { mutableStateOf(false) }
    var confirmer by remember { mutableStateOf(false) }
    // A conversation counts as markable when it is unread or has mentions, the same rule
    // MarqueNonLu uses to draw a mark.
    val lisible = c.unread || c.mentions > 0
    Box {
        // The long press is wired only when at least one menu entry would appear; otherwise it is
        // null, so a long press does nothing and no empty menu can open.
        Row(
            Modifier.fillMaxWidth().background(if (choisie) P.choisi else Color.Transparent)
                .combinedClickable(onLongClick = if (lisible || c.peutSupprimer) ({ menu = true }) else null, onClick = ouvrir)
                .padding(horizontal = 16.dp, vertical = vertical),
            verticalAlignment = Alignment.CenterVertically,
            content = contenu,
        )
        // Anchored to the enclosing Box, so the menu opens at the row that was pressed.
        DropdownMenu(menu, { menu = false }, containerColor = P.menu) {
            if (lisible) DropdownMenuItem(
                text = { Text(t("Marquer comme lu"), color = P.texteFort) },
                leadingIcon = { Icon(Icons.Filled.DoneAll, null, Modifier.size(20.dp), tint = P.textePale) },
                onClick = { menu = false; Depot.marquerLu(c.id) },
            )
            // The menu closes first and the dialog opens through separate state, so the
            // confirmation outlives the menu.
            if (c.peutSupprimer) DropdownMenuItem(
                text = { Text(t("Supprimer"), color = P.danger) },
                leadingIcon = { Icon(Icons.Filled.Clear, null, Modifier.size(20.dp), tint = P.textePale) },
                onClick = { menu = false; confirmer = true },
            )
        }
    }
    // On confirmation, Depot.supprimer runs first and then retiree reports the id to the caller;
    // dismissing the dialog or tapping Annuler changes nothing.
    if (confirmer) AlertDialog(
        onDismissRequest = { confirmer = false },
        containerColor = P.menu,
        title = { Text(t("Supprimer la conversation ?"), color = P.texteFort) },
        text = { Text(c.texteSuppression, color = P.texte) },
        confirmButton = {
            TextButton({ confirmer = false; Depot.supprimer(c.id); retiree(c.id) }) { Text(t("Supprimer"), color = P.danger) }
        },
        dismissButton = { TextButton({ confirmer = false }) { Text(t("Annuler"), color = P.texte) } },
    )
}
