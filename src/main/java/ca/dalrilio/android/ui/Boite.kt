package ca.dalrilio.android.ui

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AllInbox
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import ca.dalrilio.android.Conv
import ca.dalrilio.android.Depot
import ca.dalrilio.android.GroupeAuto
import ca.dalrilio.android.LigneBoite
import ca.dalrilio.android.Marques
import ca.dalrilio.android.Notes
import ca.dalrilio.android.Service
import ca.dalrilio.android.espaceDe
import ca.dalrilio.android.nomAffiche
import ca.dalrilio.android.t
import kotlinx.coroutines.CoroutineScope

// Les pièces de la boîte de réception appelées par la liste (App.kt) : lignes, Head, puces,
// barre du bas, textes de section, et les réglages locaux des pastilles d'onglets.

/** Les services connectés, dans l'ordre choisi. */
internal fun servicesConnectes(): List<Service> = Depot.services.filter { Depot.etat(it).associe }

/** Une ligne de la boîte : rangée de groupe automatique ou conversation (voir [ListeItemContent]). */
@Composable
internal fun LazyItemScope.ligneBoiteContenu(
    lignes: List<LigneBoite>, i: Int, ligne: LigneBoite, nbTete: Int, reorg: Boolean,
    ouvrir: (String) -> Unit, retiree: (String) -> Unit, portee: CoroutineScope, vue: Vue,
    groupeOuvert: MutableState<GroupeAuto?>, annonces: SnackbarHostState, choisie: String?,
) {
    // The content reads lignes[i] itself; ligne only keys the remembered content to its row.
    val contenu = remember(lignes, ligne, nbTete, reorg, ouvrir, retiree, vue, choisie) {
        ListeItemContent(lignes, nbTete, reorg, ouvrir, retiree, portee, vue, groupeOuvert, annonces, choisie)
    }
    contenu(this, i)
}

/**
 * Rangée d'une conversation : avatar, nom, aperçu (ou « écrit… »), heure, non-lu, épinglée,
 * sourdine ; en réorganisation des favoris, les flèches Monter / Descendre.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Rangee(
    conv: Conv, sel: Boolean, haut: Boolean, swipe: Boolean, reorg: Boolean,
    retiree: (String) -> Unit, ouvrir: () -> Unit,
) {
    val nonLu = conv.unread || conv.mentions > 0
    val fond = if (sel) P.choisi else Color.Transparent
    // L'appui long ouvre le menu du fil ; ses fenêtres s'ouvrent dans le fil, par DemandeFil.
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().background(fond).combinedClickable(enabled = !reorg, onLongClick = { menu = true }, onClick = ouvrir)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MenuFil(conv, menu, { menu = false }, { DemandeFil.action = conv.id to it; ouvrir() }, null)
        // In a service's own view every row is that service, so its logo is left off the avatar.
        Avatar(conv, if (Taille.listeGrosse) 56.dp else 52.dp, badge = swipe, presence = true,
            fondPoint = if (sel) P.choisi else P.fond, story = !reorg, ouvrirStory = !reorg, appuiLong = { menu = true })
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        nomAffiche(conv), Modifier.weight(1f, fill = false), color = P.texteFort,
                        fontSize = Taille.liste(16f), fontWeight = if (nonLu) FontWeight.Bold else FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    if (haut) Icon(Icons.Filled.PushPin, t("Épinglée"), Modifier.padding(start = 4.dp).size(14.dp), tint = P.textePale)
                    IconeSourdine(conv.id, 14.dp, modifier = Modifier.padding(start = 4.dp))
                }
                Spacer(Modifier.width(8.dp))
                Text(heureListe(conv.time), color = if (nonLu) P.accent else P.textePale, fontSize = 12.sp, maxLines = 1)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                val couleur = if (nonLu) P.texte else P.textePale
                Box(Modifier.weight(1f)) {
                    if (Depot.ecritDe(conv.id) != null) ApercuEcrit(Taille.liste(14f), P.accent)
                    else Text(
                        (if (conv.fromMe) t("Vous : ") else "") + conv.preview, color = couleur,
                        fontSize = Taille.liste(14f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                if (conv.mentions > 0) Pastille("@", Modifier.padding(start = 6.dp))
                else if (conv.unread) Box(Modifier.padding(start = 6.dp).size(10.dp).clip(formeRonde).background(P.accent))
            }
        }
        if (reorg) {
            IconButton(onClick = { Marques.deplacerFavori(conv.id, -1) }) {
                Icon(Icons.Filled.KeyboardArrowUp, t("Monter"), tint = P.icone)
            }
            IconButton(onClick = { Marques.deplacerFavori(conv.id, 1) }) {
                Icon(Icons.Filled.KeyboardArrowDown, t("Descendre"), tint = P.icone)
            }
        }
    }
}

/**
 * Le Head : les contacts mis en tête, en grille d'avatars (colonnes selon Marques.headGrille),
 * avec la note du contact en bulle au-dessus. Toucher un avatar ouvre la conversation.
 */
@Composable
fun Head(convs: List<Conv>, choisie: String?, ouvrir: (String) -> Unit, retiree: (String) -> Unit) {
    val colonnes = Marques.colonnes(Marques.headGrille)
    val taille = if (Taille.listeGrosse) 60.dp else 52.dp
    val notes = convs.associate { it.id to Notes.deContact(it.id) }
    // On screen again (or the app resumed): the contacts' notes are asked anew, at most once per interval.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { Notes.demanderListe() }
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) {
        convs.chunked(colonnes).forEach { ligne ->
            // A row with a note leaves room above every avatar, so the row stays aligned.
            val avecNote = ligne.any { notes[it.id] != null }
            Row(Modifier.fillMaxWidth()) {
                ligne.forEach { c ->
                    Column(
                        Modifier.weight(1f).clip(forme(12.dp))
                            .background(if (c.id == choisie) P.choisi else Color.Transparent)
                            .clickable { ouvrir(c.id) }.padding(vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(contentAlignment = Alignment.TopCenter) {
                            Box(Modifier.padding(top = if (avecNote) 18.dp else 0.dp)) {
                                Avatar(c, taille, presence = true, story = true, ouvrirStory = true)
                            }
                            notes[c.id]?.let { BulleNoteHead(it.text, taille + 16.dp, 10.sp) }
                        }
                        Text(
                            nomAffiche(c).substringBefore(' '), color = if (c.unread) P.texteFort else P.texte,
                            fontSize = Taille.liste(12f), fontWeight = if (c.unread) FontWeight.Bold else null,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center,
                            modifier = Modifier.padding(top = 4.dp, start = 2.dp, end = 2.dp),
                        )
                    }
                }
                repeat(colonnes - ligne.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** Puces de la boîte : « Tout » puis un service connecté par puce ; choisir change de vue. */
@Composable
fun PucesInbox(vue: Vue, choisirVue: (Vue) -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Puce(vue == Vue.Tout, true, { choisirVue(Vue.Tout) }) { couleur ->
            Text(t("Tout"), color = couleur, fontSize = 14.sp)
        }
        servicesConnectes().forEach { s ->
            Puce(vue == Vue.DuService(s), true, { choisirVue(Vue.DuService(s)) }) { couleur ->
                LogoService(s, 18.dp)
                Text(s.court, color = couleur, fontSize = 14.sp, maxLines = 1)
            }
        }
    }
}

/** Titre d'une section de la liste (ex. « Personnes »). */
@Composable
fun TeteSection(titre: String) {
    Text(
        t(titre), Modifier.padding(start = 16.dp, top = 14.dp, bottom = 4.dp),
        color = P.textePale, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
    )
}

/** Message d'attente ou d'absence dans la liste (ex. « Chargement des contacts… »). */
@Composable
fun VueVide(texte: String) {
    Text(t(texte), Modifier.padding(start = 16.dp, top = 8.dp), color = P.textePale)
}

/** Pied de liste : de la place pour que le bouton flottant ne cache pas la dernière ligne. */
@Composable
fun PiedDeListe() {
    Spacer(Modifier.size(80.dp))
}

/** Séparateur entre deux lignes de résultats, aligné sur le texte après l'avatar. */
@Composable
fun SeparateurManuel() {
    HorizontalDivider(Modifier.padding(start = 76.dp), color = P.traitFin)
}

/**
 * Barre du bas (écran étroit, sans rail) : Tout, un onglet par service (s'il y en a plus d'un),
 * Favoris, Canaux (s'il y a des groupes) et Archives, avec leurs pastilles.
 */
@Composable
internal fun BarreBas(vue: Vue, choisirVue: (Vue) -> Unit) {
    val boite = Depot.inbox
    val services = servicesConnectes().let { if (it.size > 1) it else emptyList() }
    val avecGroupes = Depot.groupes.isNotEmpty() || vue == Vue.Groupes
    val n = 3 + services.size + (if (avecGroupes) 1 else 0)
    BoxWithConstraints(Modifier.fillMaxWidth().fondPanneauBas().navigationBarsPadding()) {
        // Tabs share the width; past about six of them the bar scrolls sideways.
        val largeur = maxOf(maxWidth / n, 64.dp)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).height(64.dp)) {
            Onglet(largeur, vue == Vue.Tout, t("Tout"), boite.any { it.unread }, null, { choisirVue(Vue.Tout) }) {
                Icon(Icons.Filled.AllInbox, null, Modifier.size(24.dp), tint = if (vue == Vue.Tout) P.accent else P.icone)
            }
            services.forEach { s ->
                val v = Vue.DuService(s)
                Onglet(largeur, vue == v, s.court, boite.any { it.service == s && it.unread }, null, { choisirVue(v) }) {
                    LogoService(s, 24.dp)
                }
            }
            Onglet(largeur, vue == Vue.Favoris, t("Favoris"), false, null, { choisirVue(Vue.Favoris) }) {
                Icon(Icons.Filled.Star, null, Modifier.size(24.dp), tint = if (vue == Vue.Favoris) P.accent else P.icone)
            }
            if (avecGroupes) Onglet(largeur, vue == Vue.Groupes, t("Canaux"), false, Pastilles.canaux(), { choisirVue(Vue.Groupes) }) {
                Icon(Icons.Filled.Forum, null, Modifier.size(24.dp), tint = if (vue == Vue.Groupes) P.accent else P.icone)
            }
            Onglet(largeur, vue == Vue.Archives, t("Archives"), false, Pastilles.archives(), { choisirVue(Vue.Archives) }) {
                Icon(Icones.archive, null, Modifier.size(24.dp), tint = if (vue == Vue.Archives) P.accent else P.icone)
            }
        }
    }
}

/** Un onglet de la barre du bas ; [point] : du non-lu derrière ; [pastille] : un nombre. */
@Composable
private fun Onglet(
    largeur: Dp, choisi: Boolean, libelle: String, point: Boolean, pastille: String?,
    clic: () -> Unit, icone: @Composable () -> Unit,
) {
    Column(
        Modifier.width(largeur).height(64.dp).clickable(onClick = clic),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Box(
            Modifier.size(52.dp, 30.dp).clip(forme(15.dp)).background(if (choisi) P.choisi else Color.Transparent),
            contentAlignment = Alignment.Center,
        ) {
            icone()
            if (pastille != null) Pastille(pastille, Modifier.align(Alignment.TopEnd))
            else if (point) Box(Modifier.align(Alignment.TopEnd).padding(4.dp).size(8.dp).clip(formeRonde).background(P.accent))
        }
        Text(libelle, color = if (choisi) P.accent else P.textePale, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Pastilles sur les onglets Canaux et Archives (réglage local) : le nombre d'espaces non lus
 * (ou @ pour une mention) et le nombre de conversations archivées non lues.
 */
object Pastilles {
    var surCanaux by mutableStateOf(true); private set
    var surArchives by mutableStateOf(true); private set
    private var charge = false

    fun charger(ctx: Context) {
        if (charge) return
        charge = true
        val p = ctx.getSharedPreferences("affichage", Context.MODE_PRIVATE)
        surCanaux = p.getBoolean("pastille_canaux", true)
        surArchives = p.getBoolean("pastille_archives", true)
    }

    fun choisirCanaux(ctx: Context, oui: Boolean) {
        surCanaux = oui
        ctx.getSharedPreferences("affichage", Context.MODE_PRIVATE).edit().putBoolean("pastille_canaux", oui).apply()
    }

    fun choisirArchives(ctx: Context, oui: Boolean) {
        surArchives = oui
        ctx.getSharedPreferences("affichage", Context.MODE_PRIVATE).edit().putBoolean("pastille_archives", oui).apply()
    }

    /** Texte de la pastille Canaux : « @ » s'il y a une mention, sinon le nombre d'espaces non lus. */
    fun canaux(): String? {
        if (!surCanaux) return null
        val convs = Depot.groupes
        val nonLus = convs.filter { it.unread || it.mentions > 0 }
        if (nonLus.any { it.mentions > 0 }) return "@"
        val n = nonLus.map { espaceDe(it, convs) ?: it.id }.distinct().size
        return if (n > 0) (if (n > 99) "99+" else n.toString()) else null
    }

    /** Texte de la pastille Archives : le nombre de conversations archivées non lues. */
    fun archives(): String? {
        if (!surArchives) return null
        val n = Depot.toutesArchives.count { it.unread }
        return if (n > 0) (if (n > 99) "99+" else n.toString()) else null
    }
}

/** Position de défilement de la liste, gardée par vue pour la durée du processus. */
object PositionsListes {
    private val etats = mutableMapOf<Vue, LazyListState>()
    fun de(vue: Vue): LazyListState = etats.getOrPut(vue) { LazyListState() }
}
