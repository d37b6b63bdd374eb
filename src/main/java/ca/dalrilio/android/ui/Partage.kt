/*
 * Shows a bottom share sheet where the user picks conversations, adds an optional message and
 * sends the shared text and files, then follows every send until it succeeds or fails.
 * EcranPartage holds the screen state: the checked ids, the typed message, and the list of Cible
 * objects, which is null until sending starts. It passes this state to contenuVisible, which shows
 * Choix while that list is null and Suivi afterwards. envoyer turns the checked ids into Cible
 * objects and calls lancer for each one. lancer waits for the service, then publishes through
 * Depot or Envoi and records progress on the Cible, which etape and reessayable read together with
 * the messages held in Depot.
 */
package ca.dalrilio.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import ca.dalrilio.android.Conv
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Partage
import ca.dalrilio.android.Service
import ca.dalrilio.android.nomAffiche
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ca.dalrilio.android.Marques
import ca.dalrilio.android.t
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Search
import ca.dalrilio.android.plier
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import ca.dalrilio.android.Etat
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.filled.Check
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.runtime.produceState
import androidx.compose.ui.layout.ContentScale

/**
 * Upper bound of 40 000 ms, or 40 s, on how long lancer waits for a conversation's service to be
 * ready before it marks the target with a connection error.
 */
private const val ATTENTE_CONNEXION_MS = 40_000L

/** Étape d'envoi d'une cible, déduite de ses erreurs et de l'état de ses messages temporaires. */
internal fun etape(c: Cible): Etape {
    // The checks run in a fixed order. A connection error wins over everything else, and a target
    // whose publish has not been recorded stays waiting whatever its conversation already holds.
    if (c.erreurConnexion != null) return Etape.ECHEC
    if (!c.lance) return Etape.ATTENTE
    val msgs = Depot.messages[c.conv].orEmpty()
    var enCours = false
    // Each temporary id is looked up in the conversation's messages, and ids not found yet are
    // skipped. A failed message returns at once, so with tmps a and b, where a is still local and
    // b has status ÉCHEC, the result is ECHEC, not ENVOI.
    for (tmp in c.tmps) {
        val m = msgs.firstOrNull { it.tmpId == tmp } ?: continue
        if (m.status == "ÉCHEC") return Etape.ECHEC
        if (m.local) enCours = true
    }
    if (enCours) return Etape.ENVOI
    // A copy error counts only once no message is still local, so a target with a copy error and a
    // message in flight still shows ENVOI.
    if (c.erreurCopie != null) return Etape.ECHEC
    return Etape.ENVOYE
}

/** Vrai si la connexion a échoué ou si un message de la cible, en échec, peut être renvoyé. */
internal fun reessayable(c: Cible): Boolean =
    c.erreurConnexion != null || c.tmps.any { tmp ->
        Depot.peutReessayer(tmp) &&
            Depot.messages[c.conv].orEmpty().any { it.tmpId == tmp && it.status == "ÉCHEC" }
    }

internal fun nomDe(c: Conv): String {
    // Falls back step by step: the display name, then the members joined with commas, then the
    // service's short name. For example, an empty display name with members ana and léo gives
    // "ana, léo".
    val nom = nomAffiche(c).ifEmpty { c.members.joinToString(", ") }
    return nom.ifEmpty { c.service.court }
}

/** Feuillet de partage : choisir les conversations et y envoyer le partage. */
@Composable
fun EcranPartage(partage: Partage, choisie: String?, fermer: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Files are shared when the share carries at least one uri; this decides both the lock below
    // and which services envoyer keeps.
    val avecFichiers = partage.uris.isNotEmpty()
    // Le service choisi ne prend pas de fichiers : il n'est pas présélectionné.
    val verrouillee = choisie != null && avecFichiers && !Service.de(choisie).fichiers
    // remember keeps this initial selection for the life of the screen, so a locked conversation
    // never enters the list and Choix shows its warning instead.
    val choisies = remember {
        mutableStateListOf<String>().apply {
            if (choisie != null && !verrouillee) add(choisie)
        }
    }

    // The typed message; texteAEnvoyer reads it when lancer publishes, including on relaunches
    // from Suivi.
    val texteTape = remember { mutableStateOf("") }
    // null tant que l'envoi n'est pas lancé.
    val cibles = remember { mutableStateOf<List<Cible>?>(null) }
    // Entrée du feuillet : animée une seule fois, à l'ouverture.
    val etatEntree = remember { MutableTransitionState(false).apply { targetState = true } }

    // Reading the state here makes the screen recompose when envoyer assigns the list, which swaps
    // the choice view for the follow-up view.
    val lot = cibles.value
    // True while any target is copying its files; this disables the back gesture, the close icon
    // and the close button in Suivi.
    val enCopie = lot?.any { it.copie } ?: false
    // Retour bloqué tant qu'une cible est en copie.
    BackHandler(enabled = enCopie) { }

    // Full-screen layer behind the sheet, with no ripple, that closes the screen on a tap only
    // while lot is null; the sheet sits at its bottom.
    Box(
        Modifier
            .fillMaxSize()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {
                // Toucher hors du feuillet ferme l'écran tant que rien n'est lancé.
                if (lot == null) fermer()
            },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // slideInVertically { it / 3 } starts the sheet a third of its own height below its place,
        // for example 200 px for a 600 px sheet, while it fades in.
        AnimatedVisibility(
            visibleState = etatEntree,
            enter = slideInVertically { it / 3 } + fadeIn(),
        ) {
            // Arguments are positional: verrouillee becomes choixActif, enCopie becomes
            // boutonActif and avecFichiers becomes peutEnvoyer, so inside contenuVisible those
            // names carry these values.
            contenuVisible(partage, lot, choisies, texteTape, cibles, verrouillee, enCopie, avecFichiers, scope, ctx, fermer)
        }
    }
}

/**
 * Joins the trimmed typed message and the shared text on separate lines and drops empty parts. For
 * example, "  Salut " and a shared link give Salut then the link, and an empty message gives only
 * the shared text.
 */
private fun texteAEnvoyer(partage: Partage, message: MutableState<String>): String =
    listOf(message.value.trim(), partage.texte).filter { it.isNotEmpty() }.joinToString("\n")

/** Publie le partage (texte seul ou avec ses fichiers) vers une cible. */
private fun lancer(
    scope: CoroutineScope, avecFichiers: Boolean, ctx: Context, partage: Partage,
    message: MutableState<String>, c: Cible,
) {
    // Every field is reset first so that a relaunch from Suivi starts clean, and etape reports
    // ATTENTE until the publish is recorded.
    c.erreurConnexion = null; c.erreurCopie = null; c.lance = false; c.tmps = emptyList()
    // Each target runs in its own coroutine of the screen's scope, so the targets wait and publish
    // independently of each other.
    scope.launch {
        val svc = Service.de(c.conv)

        // Attendre au plus 40 s que le service soit prêt AVANT de publier.
        val connectee = withTimeoutOrNull(ATTENTE_CONNEXION_MS) { attendrePret(svc) } != null
        // withTimeoutOrNull yields null when the wait runs past ATTENTE_CONNEXION_MS; a null
        // result is stored as a connection error naming the service, and nothing is published.
        if (!connectee) {
            c.erreurConnexion = String.format(t("%s n'est pas connecté pour l'instant."), svc.court); return@launch
        }

        // The text is rebuilt at each publish, so a relaunch after a connection error uses the
        // message as it is at that moment.
        val texte = texteAEnvoyer(partage, message)
        if (!avecFichiers) {
            // Text-only share: the temporary id from Depot.envoyer, if there is one, becomes the
            // only tracked message, and the target counts as launched.
            c.tmps = listOfNotNull(Depot.envoyer(c.conv, texte)); c.lance = true
        } else {
            // copie is raised before the copy starts and is cleared in the envoyes callback,
            // together with recording the ids and setting lance.
            c.copie = true
            Envoi.envoyer(ctx, c.conv, partage.uris, texte,
                envoyes = { c.tmps = it; c.lance = true; c.copie = false },
                erreur = { c.erreurCopie = it })
        }
    }
}

private fun envoyer(cibles: SnapshotStateList<String>, avecFichiers: Boolean,
                     target: MutableState<List<Cible>?>, scope: CoroutineScope, ctx: Context,
                     partage: Partage, message: MutableState<String>) {
    // Drops private conversations and, when files are shared, any conversation whose service takes
    // no files. For example, three checked ids with one private give two targets.
    val choix = cibles.toList().filter { !Marques.estPrivee(it) && (!avecFichiers || Service.de(it).fichiers) }
    // With nothing left, the screen stays on the choice view and no state changes.
    if (choix.isEmpty()) return
    val liste = choix.map { Cible(it) }
    // The list is set before any launch, which switches the UI to Suivi; Suivi then follows each
    // target as lancer updates it.
    target.value = liste
    for (c in liste) lancer(scope, avecFichiers, ctx, partage, message, c)
}

// Content of the share sheet: a header with a close button, then either the
// choice of targets and text, or the follow-up of the sends already started.
@Composable
fun AnimatedVisibilityScope.contenuVisible(
    partage: Partage,
    cibles: List<Cible>?,
    choix: SnapshotStateList<String>,
    texte: MutableState<String>,
    envois: MutableState<List<Cible>?>,
    choixActif: Boolean,
    boutonActif: Boolean,
    peutEnvoyer: Boolean,
    scope: CoroutineScope,
    context: Context,
    fermer: () -> Unit,
    ) {
        // The sheet fills 92 % of the height. Its empty clickable consumes taps so they never
        // reach the outer box, which would close the screen, and imePadding keeps the fields above
        // the keyboard.
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(0.92f).clip(RoundedCornerShape(topStart = rayon(24.dp), topEnd = rayon(24.dp)))
                .fondFenetre()
                .then(if (P.bordCarte.alpha > 0f) Modifier.border(1.dp, P.bordCarte, RoundedCornerShape(topStart = rayon(24.dp), topEnd = rayon(24.dp))) else Modifier)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .navigationBarsPadding()
                .imePadding()) {
            // Small decorative handle centred at the top of the sheet.
            Box(Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.Center) {
                Box(Modifier.size(36.dp, 4.dp).clip(formePilule).background(P.textePale.copy(alpha = .5f)))
            }
            Row(
                Modifier.fillMaxWidth().padding(start = 18.dp, top = 4.dp, end = 6.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(t("Partager dans Dalrilio"), Modifier.weight(1f), color = P.titre, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // Close is disabled while a copy runs, matching the blocked back gesture.
                IconButton(fermer, enabled = !boutonActif) { Icon(Icons.Filled.Close, t("Fermer"), tint = P.titre) }
            }
            // Send is allowed when at least one conversation is checked and there is either text
            // to send or a file to share; envoyer may still find no eligible target and do
            // nothing. In Suivi, a retry relaunches the target on a connection error, otherwise it
            // retries only its temporary ids whose message has status ÉCHEC.
            if (cibles == null) Choix(partage, choix, choixActif, texteSaisi(texte), { definirTexte(texte, it) },
                !choix.isEmpty() && (texteAEnvoyer(partage, texte).isNotEmpty() || peutEnvoyer)) { envoyer(choix, peutEnvoyer, envois, scope, context, partage, texte) }
            else Suivi(cibles, { c ->
                // A connection error restarts the send; otherwise only the failed messages are retried
                if (c.erreurConnexion != null) lancer(scope, peutEnvoyer, context, partage, texte, c)
                else ((Depot.messages[c.conv] ?: emptyList()).let { liste -> c.tmps.filter { id -> liste.any { m -> m.tmpId == id && m.status == "ÉCHEC" } } }).forEach { Depot.reessayer(c.conv, it) }
            }, fermer, boutonActif)
        }
}

/** Choix des conversations où envoyer le partage, avec le message et le bouton d'envoi. */
@Composable
private fun ColumnScope.Choix(
    partage: Partage, choix: MutableList<String>, refusInitial: Boolean, message: String,
    changerMessage: (String) -> Unit, peutEnvoyer: Boolean, envoyer: () -> Unit,
) {
    val avecFichiers = partage.uris.isNotEmpty()
    // The search text lives only in this composable, so it is lost when the view switches to
    // Suivi.
    var query by remember { mutableStateOf("") }

    // Order of the view: the preview, the message field with up to 4 lines, then the one-line
    // search field with its search icon.
    Apercu(partage)
    Champ(message, changerMessage, t("Ajouter un message (facultatif)"), 4, null)
    Champ(query, { query = it }, t("Rechercher une conversation"), 1, Icons.Filled.Search)

    // refusInitial carries the lock from EcranPartage: the preselected conversation was left out
    // because its service takes no files.
    if (refusInitial) {
        Avis(t("Bluesky ne permet pas d'envoyer des fichiers en message privé. Choisis une autre conversation."))
    }

    // plier is applied both to the query and to every searched field, so the comparison is made on
    // the same form of each.
    val recherche = plier(query.trim())
    // Boîte et archives, sans doublons, sans les conversations en lecture seule ou privées.
    val convsEnvoyables = (Depot.boite + Depot.toutesArchives)
        .distinctBy { it.id }
        .filter { !it.readOnly && !Marques.estPrivee(it.id) }
    // Without a query, checked ids are resolved against convsEnvoyables first so that they stay on
    // top. distinctBy keeps the first copy, so a checked inbox conversation is not listed twice,
    // and checked ids found in neither the inbox nor the archives are not shown.
    val envoyables = if (recherche.isEmpty()) {
        // Sans recherche : les conversations cochées d'abord, puis celles de la boîte.
        (choix.mapNotNull { id -> convsEnvoyables.firstOrNull { it.id == id } } +
            Depot.boite.filter { !it.readOnly && !Marques.estPrivee(it.id) })
            .distinctBy { it.id }
    } else {
        // A conversation matches when the query appears in its name, its display name, any member,
        // or its service's short name.
        convsEnvoyables.filter { c ->
            plier(c.name).contains(recherche) ||
                plier(nomDe(c)).contains(recherche) ||
                c.members.any { plier(it).contains(recherche) } ||
                plier(c.service.court).contains(recherche)
        }
    }

    Text(
        t(if (recherche.isEmpty()) "Conversations récentes" else "Résultats"),
        Modifier.padding(start = 18.dp, top = 10.dp, bottom = 4.dp),
        color = P.textePale, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
    )
    Box(Modifier.weight(1f).fillMaxWidth()) {
        // The empty-list text depends on whether a search is active: no result for the query, or
        // no conversation at all yet.
        if (envoyables.isEmpty()) {
            Text(
                if (recherche.isNotEmpty()) t("Aucun résultat")
                else t("Aucune conversation pour l'instant. Ouvre Dalrilio pour connecter tes messageries."),
                Modifier.padding(18.dp), color = P.textePale, fontSize = 14.sp,
            )
        } else PartageChoixConv(envoyables, avecFichiers, choix)
    }

    // Les conversations cochées, résumées quand il y en a plusieurs.
    if (choix.size > 1) PartageChoixNom(choix.toList(), choix)

    // The label follows the checked count: a prompt for none, the name for one (an ellipsis when
    // Depot.conv finds nothing), or a count, for example "Envoyer à 3 conversations".
    GrosBouton(
        when {
            choix.isEmpty() -> t("Choisis une conversation")
            choix.size == 1 -> t("Envoyer à %s").format(Depot.conv(choix[0])?.let { nomDe(it) } ?: "…")
            else -> t("Envoyer à %d conversations").format(choix.size)
        },
        Icons.AutoMirrored.Filled.Send,
        peutEnvoyer,
        envoyer,
    )
}

/** Champ texte sur fond rond, icône à gauche, bouton effacer à droite. */
@Composable
private fun Champ(texte: String, changer: (String) -> Unit, indice: String, lignes: Int,
                  icone: ImageVector?) {
    // The placeholder is drawn in the same box as the field, under it, and only while the text is
    // empty. A lignes value of 1 makes the field single-line.
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp)
        .champRond().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        if (icone != null) {
            Icon(icone, contentDescription = null, tint = P.textePale, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (texte.isEmpty()) Text(indice, color = P.textePale, fontSize = 15.sp, maxLines = 1)
            BasicTextField(value = texte, onValueChange = changer,
                textStyle = TextStyle(color = P.texteFort, fontSize = 15.sp, fontFamily = P.police),
                cursorBrush = SolidColor(P.accent),
                singleLine = lignes == 1, maxLines = lignes,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                modifier = Modifier.fillMaxWidth())
        }
        // The clear icon calls changer with an empty string, so it goes through the same path as
        // typing.
        if (texte.isNotEmpty()) {
            Icon(Icons.Filled.Close, contentDescription = t("Effacer"), tint = P.textePale,
                modifier = Modifier.size(18.dp).clickable { changer("") })
        }
    }
}

/** Carte d'avis (triangle). */
@Composable
private fun Avis(texte: String) {
    // Warning card drawn in the danger colour, with a 14 % fill and a 50 % border.
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp)
        .carte(14.dp, P.danger.copy(alpha = 0.14f), P.danger.copy(alpha = 0.5f))
        .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Warning, contentDescription = null, tint = P.danger,
            modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(texte, color = P.texteFort, fontSize = 13.sp)
    }
}

// One row of the share list: the avatar, the conversation name, the service logo with its
// status line, and the selection mark. A refused row is dimmed and cannot be clicked.
@Composable
internal fun LigneConv(c: Conv, choisie: Boolean, refusee: Boolean, basculer: () -> Unit) = Row(Modifier.fillMaxWidth().background(if (choisie) P.choisi else Color.Transparent).clickable(enabled = !refusee, onClick = basculer).padding(horizontal = 16.dp, vertical = 8.dp).alpha(if (refusee) 0.55f else 1f), verticalAlignment = Alignment.CenterVertically) {
  Avatar(c, taille = 46.dp)
  Spacer(Modifier.width(12.dp))
  Column(Modifier.weight(1f)) {
    Text(nomDe(c), color = P.texteFort, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    Row(verticalAlignment = Alignment.CenterVertically) {
      LogoService(c.service, taille = 14.dp)
      Spacer(Modifier.width(6.dp))
      // Status text: a refused row says the service takes no files, in the danger colour; a
      // service that is not PRET adds its state after a dot; a ready service shows only its short
      // name.
      val etat = Depot.etat(c.service)
      val (txt, col) = if (refusee) Pair(String.format(t("%s ne prend pas les fichiers"), c.service.court), P.danger)
                       else if (etat != Etat.PRET) Pair(c.service.court + " · " + etat.texte, P.textePale)
                       else Pair(c.service.court, P.textePale)
      Text(txt, color = col, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
  }
  Spacer(Modifier.width(10.dp))
  CochePartage(choisie, refusee)
}

/** Pastille ronde : coche sur le dégradé quand choisie, sinon un simple contour. */
@Composable
private fun CochePartage(choisie: Boolean, refusee: Boolean) {
    val taille = Modifier.size(24.dp).clip(formeRonde)
    if (choisie) {
        Box(taille.background(P.degrade), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Check, t("Choisie"), modifier = Modifier.size(18.dp),
                tint = P.surAccent)
        }
    } else {
        // An unchecked refused row gets the finer outline colour, so it reads as unavailable next
        // to the dimmed row.
        Box(taille.border(2.dp, if (refusee) P.traitFin else P.textePale, formeRonde))
    }
}

/** Gros bouton : icône suivie du libellé. Grisé quand l'action n'est pas permise. */
@Composable
private fun GrosBouton(libelle: String, icone: ImageVector, actif: Boolean, onClick: () -> Unit) {
    val forme = forme(26.dp)
    // When inactive, the background switches to the field colour and clickable is disabled, so
    // onClick cannot fire.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .heightIn(min = 52.dp)
            .clip(forme)
            .let { m -> if (actif) m.background(P.degrade) else m.background(P.champ) }
            .clickable(enabled = actif, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icone, null, modifier = Modifier.size(20.dp),
            tint = if (actif) P.surAccent else P.textePale)
        Spacer(Modifier.width(10.dp))
        Text(libelle,
            color = if (actif) P.surAccent else P.textePale,
            fontSize = 16.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Suivi de l'envoi de chaque cible. */
@Composable
private fun ColumnScope.Suivi(
    cibles: List<Cible>,
    reessayer: (Cible) -> Unit,
    fermer: () -> Unit,
    copieEnCours: Boolean,
) {
    // Each target's step is computed on every recomposition, and the flags derived from the steps
    // pick the icon, the title and which buttons appear. With one target sent and one failed,
    // tousEnvoyes and enCours are false and echec is true, which gives the warning icon and the
    // failure title.
    val etapes = cibles.map { etape(it) }
    val tousEnvoyes = etapes.all { it == Etape.ENVOYE }
    val echec = etapes.any { it == Etape.ECHEC }
    val enCours = etapes.any { it == Etape.ATTENTE || it == Etape.ENVOI }

    // Succès total → on referme tout seul.
    LaunchedEffect(tousEnvoyes) {
        // LaunchedEffect restarts when tousEnvoyes changes, so if it turns false during the 900 ms
        // pause, the pending close is cancelled.
        if (tousEnvoyes) { delay(900); fermer() }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(modifier = Modifier.size(64.dp), contentAlignment = Alignment.Center) {
            // The order matters: a target that is still waiting or sending keeps the spinner on
            // screen even when another target has already failed.
            when {
                tousEnvoyes -> Box(
                    modifier = Modifier.size(64.dp).clip(formeRonde).background(P.succes),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Check, contentDescription = null,
                        modifier = Modifier.size(40.dp), tint = androidx.compose.ui.graphics.Color.White)
                }
                enCours -> CircularProgressIndicator(
                    modifier = Modifier.size(48.dp), color = P.accent,
                )
                else -> Box(
                    modifier = Modifier.size(64.dp).clip(formeRonde).background(P.danger),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Warning, contentDescription = null,
                        modifier = Modifier.size(36.dp), tint = androidx.compose.ui.graphics.Color.White)
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            text = when {
                tousEnvoyes -> t("Envoyé")
                enCours -> t("Envoi en cours…")
                else -> t("Échec de l'envoi")
            },
            color = P.titre,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
        items(cibles.size, key = SuiviCle({ it.conv }, cibles), contentType = SuiviType(SuiviTypeDefaut, cibles)) { i ->
            SuiviContenu(cibles[i], reessayer)
            HorizontalDivider(color = P.ligne, thickness = 1.dp)
        }
    }

    // The hint appears only when messages are in flight and no file copy is running, since closing
    // is disabled during a copy.
    if (!copieEnCours && etapes.any { it == Etape.ENVOI }) {
        Text(
            text = t("Tu peux fermer : l'envoi continue en arrière-plan."),
            modifier = Modifier.padding(horizontal = 18.dp),
            color = P.textePale,
            fontSize = 13.sp,
        )
    }
    // Retry appears only once every target has settled and at least one has failed. It acts only
    // on the targets reessayable accepts, so a failed message that Depot.peutReessayer refuses is
    // left alone.
    if (echec && !enCours && cibles.any { reessayable(it) }) {
        GrosBouton(
            libelle = t("Réessayer"),
            icone = Icons.Filled.Refresh,
            actif = true,
            onClick = { cibles.filter { reessayable(it) }.forEach(reessayer) },
        )
    }
    // Hidden once everything is sent, since the screen then closes by itself.
    if (!tousEnvoyes) {
        Box(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), contentAlignment = Alignment.Center) {
            // Disabled while a copy runs, like the close icon in the header.
            TextButton(onClick = fermer, enabled = !copieEnCours) {
                Text(t("Fermer"), color = if (copieEnCours) P.textePale else P.texteFort, fontSize = 15.sp)
            }
        }
    }
}

private fun updateEcranPartageText(state: MutableState<String>, s: String) { state.value = s }
private fun updateCibles(state: MutableState<List<Cible>>, l: List<Cible>) { state.value = l }
private fun definirTexte(state: MutableState<String>, s: String) { state.value = s }
private fun texteSaisi(state: MutableState<String>): String = state.value
private fun readImage(state: State<ImageBitmap?>): ImageBitmap? = state.value

@Composable
internal fun Apercu(partage: Partage) {
    // Thumbnails appear only for shared files, each row item keyed by the uri's string form.
    if (partage.uris.isNotEmpty()) {
        LazyRow(
            Modifier.fillMaxWidth().padding(top = 6.dp),
            contentPadding = PaddingValues(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(partage.uris.size, key = { partage.uris[it].toString() }) { i ->
                VignettePartage(partage.uris[i])
            }
        }
    }
    if (partage.texte.isNotEmpty()) {
        // A text that is only a link is shown with a link marker in the accent colour
        val estUrl = partage.texte.matches(Regex("^https?://\\S+$"))
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp).carte(16.dp)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // The subject is shown only when it is non-empty and differs from the text, so the
            // same line never appears twice.
            if (partage.sujet.isNotEmpty() && partage.sujet != partage.texte) {
                Text(partage.sujet, color = P.texteFort, fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Text((if (estUrl) "🔗 " else "") + partage.texte, color = if (estUrl) P.accent else P.texte,
                fontSize = 14.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
        }
    }
    // partage.vide shows a hint to write a message; Choix enables its button when that message is
    // non-empty.
    if (partage.vide) {
        Text(t("Rien à partager : écris un message."), color = P.textePale, fontSize = 14.sp,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp))
    }
}

@Composable
internal fun VignettePartage(uri: Uri) {
    val ctx = LocalContext.current
    // produceState starts at null and reloads when the uri changes; until the thumbnail arrives,
    // or if it stays null, the name fallback below is shown.
    val vignette by produceState<ImageBitmap?>(null, uri) { value = Envoi.vignette(ctx, uri) }
    // The name is remembered per uri, so it is not read again on each recomposition.
    val nom = remember(uri) { Envoi.nom(ctx, uri) }
    val cadre = Modifier.size(76.dp).carte(12.dp)
    // Copied into a local val because a delegated property cannot be smart-cast to non-null.
    val v = vignette
    if (v != null) {
        Image(v, nom, cadre, contentScale = ContentScale.Crop)
    } else {
        // No thumbnail: show the file name instead
        Box(cadre.padding(6.dp), contentAlignment = Alignment.Center) {
            Text("📎 $nom", color = P.texte, fontSize = 10.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
        }
    }
}
