/*
 * Draws one conversation thread in Compose: a header or search bar, a message list laid out from
 * the bottom, and either a compose bar or a message-request prompt, with dialogs chosen by a
 * string. Fil holds the screen state and passes it down, while Depot supplies messages, loading
 * flags and actions, and changes there recompose the thread. Search results are message ids with
 * the newest first. filPlusAncien and filPlusRecent move through them using the shared courant and
 * attendPlus states, asking Depot for an older page when the loaded messages run out and resuming
 * when the list grows. The list always puts a typing item at index 0 and a loader item last, and
 * both defilerVers and the top-reached check depend on that layout.
 */
package ca.dalrilio.android.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ca.dalrilio.android.Appels
import ca.dalrilio.android.Apercus
import ca.dalrilio.android.Coche
import ca.dalrilio.android.Conv
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Ecrit
import ca.dalrilio.android.Gestes
import ca.dalrilio.android.Liens
import ca.dalrilio.android.Marques
import ca.dalrilio.android.Msg
import ca.dalrilio.android.Piece
import ca.dalrilio.android.Prive
import ca.dalrilio.android.RegroupementAuto
import ca.dalrilio.android.Service
import ca.dalrilio.android.coche
import ca.dalrilio.android.emojiSeul
import ca.dalrilio.android.nomAffiche
import ca.dalrilio.android.plier
import ca.dalrilio.android.t
import ca.dalrilio.android.texteActivite
import ca.dalrilio.android.traduirePont
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────────────────────
// Le fil d'une conversation : en-tête, messages, saisie.
// ─────────────────────────────────────────────────────────────────────────────

/** Écart au bas de la liste sous lequel le fil suit les nouveaux messages. */
private const val SEUIL_SUIVRE = 240

/**
 * Le fil de la conversation [selection]. [demi] : volet droit d'un écran large, sans flèche de
 * retour. [surOuvrir] : une autre conversation s'ouvre (depuis la fiche du contact, par
 * Depot.aOuvrir), [surReglages]
 * mène aux comptes quand le service n'est pas connecté.
 */
@Composable
fun Fil(
    activity: Activity?,
    selection: String,
    surRetour: () -> Unit,
    demi: Boolean = false,
    surOuvrir: (String) -> Unit,
    surReglages: () -> Unit,
) {
    val id = selection
    val ctx = LocalContext.current
    val service = Service.de(id)
    // Falls back to convMarquee when Depot has no conversation for this id, so conv is non-null
    // everywhere below.
    val conv = Depot.conv(id) ?: convMarquee(id)
    // horsLigne is true only when absence returns an entry whose horsLigne() is true; a null entry
    // counts as online.
    val absente = absence(id)
    val horsLigne = absente?.horsLigne() == true
    // A missing key gives an empty list, which shows the central spinner while Depot.chargement
    // equals this id.
    val liste = Depot.messages[id].orEmpty()
    val mood = moodDeConv(id)
    val etat = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Fixed at first composition. Messages whose time is later than this count as arrived while
    // the thread is open, and only they get a non-null debut in LigneMessage.
    val ouvertA = remember { System.currentTimeMillis() }
    // Name of the dialog drawn at the end of Fil, such as "mood" or "fiche"; null draws none.
    var dialogue by remember { mutableStateOf<String?>(null) }
    // Accepting a request only flips this local state, which hides the prompt and shows Saisie for
    // as long as this composition lives.
    var accepte by remember { mutableStateOf(false) }

    // Recherche dans le fil : les résultats vont du plus récent au plus ancien.
    var recherche by remember { mutableStateOf(false) }
    // q is the query text, courant holds the id of the highlighted hit (empty means none chosen
    // yet), and attendPlus records that an older page was requested on behalf of the search.
    var q by remember { mutableStateOf("") }
    val courant = remember { mutableStateOf("") }
    val attendPlus = remember { mutableStateOf(false) }
    // Recomputed whenever liste or q changes. Both the trimmed query and each text go through
    // plier, so they are compared in the same folded form, and admin messages are skipped. The
    // result is reversed so that index 0 is the newest hit: matches at positions 2, 5 and 9 give
    // the ids of 9, 5 and 2.
    val resultats = remember(liste, q) {
        val cle = plier(q.trim())
        if (cle.isEmpty()) emptyList()
        else liste.filter { it.kind != "admin" && plier(it.text).contains(cle) }.map { it.id }.reversed()
    }

    // Ouvrir marque lu et charge le fil ; quitter l'écran l'oublie.
    DisposableEffect(id) {
        Depot.ouvrir(id)
        // FilDisposable supplies the dispose result that the effect must return. A new id disposes
        // the old effect before Depot.ouvrir runs for the new conversation.
        FilDisposable(id)
    }
    // Runs again for each new list instance, passing every loaded message to demanderApercus.
    LaunchedEffect(liste) { demanderApercus(liste) }
    // Une action demandée d'ailleurs pour ce fil (fenêtre à ouvrir).
    val demande = DemandeFil.action
    // The request is a pair of conversation id and dialog name. It is consumed only when it
    // targets this id, and it is cleared so the dialog opens once.
    LaunchedEffect(demande) {
        if (demande != null && demande.first == id) {
            dialogue = demande.second
            DemandeFil.action = null
        }
    }
    // Suivre les nouveaux messages : mon envoi ramène en bas, un message reçu seulement si on y est.
    val dernier = liste.lastOrNull()
    // Keyed on the newest id, so loading an older page (which leaves the last message unchanged)
    // never triggers a scroll.
    LaunchedEffect(dernier?.id) {
        if (dernier == null) return@LaunchedEffect
        // A message that is both fromMe and local jumps to the newest end unconditionally; any
        // other new message scrolls only when the view is within SEUIL_SUIVRE of that end.
        if (dernier.fromMe && dernier.local) scrollToTopIfNotEmpty(liste, etat)
        else scrollToTopIfNearTop(true, etat, SEUIL_SUIVRE)
    }
    val ecrit = Depot.ecritDe(id)
    // Keyed on whether someone is typing, so the typing bubble at index 0 is followed under the
    // same threshold as a received message.
    LaunchedEffect(ecrit != null) { scrollToTopIfNearTop(ecrit != null, etat, SEUIL_SUIVRE) }
    // Arrivé en haut de la liste : les plus anciens se chargent.
    val enHaut by remember {
        // Items are ecrit at index 0, then the messages, then haut last. A total above 2 means at
        // least one message is loaded, and a last visible index of total - 1 means haut is on
        // screen. For example, 30 messages give 32 items, so enHaut turns true once index 31 is
        // visible.
        derivedStateOf {
            val info = etat.layoutInfo
            info.totalItemsCount > 2 && (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 1
        }
    }
    // Also keyed on liste.size, so if haut is still visible after a page arrives, another page is
    // requested. This is paused during search, where filPlusAncien asks for pages itself.
    LaunchedEffect(enHaut, liste.size) {
        if (enHaut && !recherche && Depot.plusAnciens[id] == true) Depot.plusVieux(id)
    }
    // La recherche attendait des messages plus anciens : elle reprend quand ils arrivent.
    LaunchedEffect(liste.size) {
        // Clears the flag before the call so that filPlusAncien can set it again if the new page
        // still holds no older hit.
        if (attendPlus.value) {
            attendPlus.value = false
            filPlusAncien(resultats, id, q, courant, liste, scope, etat, attendPlus)
        }
    }
    // Debounce: each change of q cancels the previous run during its 300 ms delay. The highlight
    // is then cleared, so filPlusAncien starts from the newest hit, because indexOf("") is -1 and
    // the next index is 0.
    LaunchedEffect(q) {
        delay(300)
        courant.value = ""
        attendPlus.value = false
        if (q.isNotBlank()) filPlusAncien(resultats, id, q, courant, liste, scope, etat, attendPlus)
    }
    // Active only during search; back closes the bar and clears the query, which empties
    // resultats.
    BackHandler(recherche) { recherche = false; q = "" }

    // Makes the conversation's mood readable by LigneMessage and EtatMessage through LocalMood.
    CompositionLocalProvider(LocalMood provides mood) {
        // The half-screen pane gets no background here, whether or not a mood is set.
        val fond = when {
            demi -> Modifier
            mood != null -> Modifier.fondMood(mood, P.clair)
            else -> Modifier.background(P.fil)
        }
        // imePadding lifts the whole column, compose bar included, above the keyboard.
        Column(Modifier.fillMaxSize().then(fond).imePadding()) {
            if (recherche) {
                BarreRecherche(
                    q, { q = it }, resultats, courant.value, attendPlus.value,
                    FilPlusAncien(resultats, id, q, courant, liste, scope, etat, attendPlus),
                    FilPlusRecent(resultats, courant, liste, scope, etat),
                ) { recherche = false; q = "" }
            } else {
                // The header's dialog callback sets dialogue, and its search callback swaps the
                // header for BarreRecherche.
                EnteteFil(conv, demi, activity, surRetour, { dialogue = it }, { recherche = true })
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when {
                    // Offline status replaces the list. The central spinner shows only while the
                    // list is still empty; once messages exist, the list shows its own loader in
                    // the haut item.
                    horsLigne -> FilHorsLigne(service, absente, surReglages)
                    liste.isEmpty() && Depot.chargement == id ->
                        CircularProgressIndicator(Modifier.align(Alignment.Center), color = P.accent)
                    else -> ListeMessages(conv, liste, etat, ecrit, courant.value, ouvertA)
                }
                // Drawn in the same Box as the list, so it floats over the messages at the bottom
                // end.
                BoutonBas(etat, liste, scope, Modifier.align(Alignment.BottomEnd))
            }
            // Neither the prompt nor the compose bar is shown for read-only conversations or when
            // the service is offline.
            if (!horsLigne && !conv.readOnly) {
                // Ignoring a request archives the conversation through Depot and then leaves the
                // screen.
                if (conv.request && !accepte) DemandeMessage({ accepte = true }) {
                    Depot.archiver(id, true)
                    surRetour()
                }
                else Saisie(conv, ctx)
            }
        }
        val fermer = { dialogue = null }
        val nom = nomConv(conv)
        // Only one dialog exists at a time, chosen by the dialogue string, and any other value
        // draws nothing. Each dialog closes by resetting dialogue to null. For "fiche", the chosen
        // id is stored in Depot.aOuvrir before surOuvrir is called with it, and "spam" leaves the
        // screen through surRetour.
        when (dialogue) {
            "mood" -> FeuilleMood(id, nom, fermer)
            "sourdine" -> FenetreSourdine(listOf(id), nom, fermer)
            "spam" -> FenetreSpam(conv, fermer, marquee = surRetour)
            "classer" -> FenetreClasser(conv, fermer)
            "fiche" -> FichePersonne(conv, fermer) { Depot.aOuvrir = it; surOuvrir(it) }
            "medias" -> Galerie(liste, fermer)
        }
    }
}

/** Le nom d'une conversation tel qu'affiché, à défaut son numéro. */
private fun nomConv(c: Conv): String =
    nomAffiche(c).ifBlank { c.number }.ifBlank { t("Sans nom") }

// ───── Recherche ─────

/** Amène le message [msg] à l'écran (liste inversée : l'élément 0 est l'indicateur « écrit »). */
private fun defilerVers(msg: String, liste: List<Msg>, scope: CoroutineScope, etat: LazyListState) {
    // Maps a position in liste to a list index. Index 0 is ecrit and the newest message is at 1,
    // so with 10 messages pos 9 goes to index 1 and pos 0 to index 10. An id absent from liste
    // gives -1, and nothing scrolls.
    val pos = liste.indexOfFirst { it.id == msg }
    if (pos >= 0) scope.launch { etat.animateScrollToItem(1 + liste.size - 1 - pos) }
}

/**
 * Passe au résultat plus ancien ; au bout des messages chargés, demande les plus vieux et le
 * note dans [attendPlus] pour reprendre à leur arrivée.
 */
fun filPlusAncien(
    resultats: List<String>, id: String, q: String, courant: MutableState<String>,
    liste: List<Msg>, scope: CoroutineScope, etat: LazyListState, attendPlus: MutableState<Boolean>,
) {
    // indexOf returns -1 when courant is empty or no longer among the hits, so the next index is
    // 0, the newest hit. With resultats [c, b, a] and courant b, the next hit is a.
    val suivant = resultats.getOrNull(resultats.indexOf(courant.value) + 1)
    if (suivant != null) {
        courant.value = suivant
        defilerVers(suivant, liste, scope, etat)
    } else if (q.isNotBlank() && Depot.plusAnciens[id] == true) {
        attendPlus.value = true
        Depot.plusVieux(id)
    }
}

/** Revient au résultat plus récent. */
fun filPlusRecent(
    resultats: List<String>, courant: MutableState<String>, liste: List<Msg>,
    scope: CoroutineScope, etat: LazyListState,
) {
    // Index 0 is the newest hit, so the cursor never moves past it. An unknown courant gives -1
    // and does nothing. The down button in BarreRecherche is disabled in the same cases.
    val i = resultats.indexOf(courant.value)
    if (i > 0) {
        courant.value = resultats[i - 1]
        defilerVers(resultats[i - 1], liste, scope, etat)
    }
}

/**
 * The search field takes focus on first composition; the counter and both arrows read courant's
 * position in resultats.
 */
@Composable
private fun BarreRecherche(
    q: String, changer: (String) -> Unit, resultats: List<String>, courant: String, attend: Boolean,
    plusAncien: () -> Unit, plusRecent: () -> Unit, fermer: () -> Unit,
) {
    val requete = remember { FocusRequester() }
    // runCatching absorbs the exception requestFocus throws if the requester is not yet attached
    // to the field.
    LaunchedEffect(Unit) { runCatching { requete.requestFocus() } }
    BarreHaut(
        title = {
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn under the field, in the same Box, only while the query
                // is empty.
                if (q.isEmpty()) Text(t("Rechercher dans la conversation"), color = P.textePale, fontSize = 16.sp)
                BasicTextField(
                    q, changer, singleLine = true,
                    textStyle = TextStyle(color = P.texteFort, fontSize = 16.sp, fontFamily = P.police),
                    cursorBrush = SolidColor(P.accent),
                    modifier = Modifier.fillMaxWidth().focusRequester(requete),
                )
            }
        },
        navigationIcon = { IconButton(onClick = fermer, content = ComposableSingletonsFil.lambdaFermerTeinte) },
        actions = {
            val i = resultats.indexOf(courant)
            val etatTexte = when {
                // Precedence: waiting for an older page, then an empty query, then no hits;
                // otherwise a 1-based position, so courant at index 1 of 3 shows "2/3". Before a
                // hit is chosen, i is -1 and the text reads "0/N".
                attend -> t("Recherche…")
                q.isBlank() -> ""
                resultats.isEmpty() -> t("Aucun résultat")
                else -> "${i + 1}/${resultats.size}"
            }
            Text(etatTexte, color = P.textePale, fontSize = 13.sp)
            IconButton(onClick = plusAncien) { Icon(Icons.Filled.KeyboardArrowUp, t("Résultat précédent"), tint = P.icone) }
            IconButton(onClick = plusRecent, enabled = i > 0) {
                Icon(Icons.Filled.KeyboardArrowDown, t("Résultat suivant"), tint = P.icone)
            }
        },
    )
}

// ───── En-tête ─────

@Composable
private fun EnteteFil(
    conv: Conv, demi: Boolean, activity: Activity?, surRetour: () -> Unit,
    ouvrir: (String) -> Unit, chercher: () -> Unit,
) {
    val id = conv.id
    val service = conv.service
    val ecrit = Depot.ecritDe(id)
    val presence = Depot.presenceDe(conv)
    // The clock ticks every 30 seconds so that texteActivite is recomputed while the header stays
    // on screen. The loop ends when the header leaves the composition.
    val maintenant by produceState(System.currentTimeMillis()) {
        while (true) { delay(30_000); value = System.currentTimeMillis() }
    }
    var menu by remember { mutableStateOf(false) }
    BarreHaut(
        title = {
            Row(
                Modifier.clip(forme(8.dp)).clickable { ouvrir("fiche") },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(conv, 38.dp, presence = true, fondPoint = P.barre)
                Spacer(Modifier.width(10.dp))
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight without fill lets a long name shrink and ellipsize while the mute
                        // icon stays right beside it.
                        Text(
                            nomConv(conv), fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false),
                        )
                        IconeSourdine(id, 14.dp, modifier = Modifier.padding(start = 4.dp))
                    }
                    // Subtitle precedence: typing indicator, then presence activity, then the
                    // service's short name with the encrypted mark when conv.e2ee is set.
                    val activite = presence?.let { texteActivite(it, maintenant) }
                    when {
                        ecrit != null -> ApercuEcrit(12.sp, P.accentBarre)
                        activite != null -> Text(activite, fontSize = 12.sp, color = P.sousTitreBarre, maxLines = 1)
                        else -> Text(
                            service.court + if (conv.e2ee) " · " + t("Chiffré") else "",
                            fontSize = 12.sp, color = P.sousTitreBarre, maxLines = 1,
                        )
                    }
                }
            }
        },
        navigationIcon = {
            if (!demi) IconButton(onClick = surRetour, content = ComposableSingletonsFil.lambdaRetour)
        },
        actions = {
            if (activity != null) {
                // Separate phone and video buttons appear only for a one-to-one conversation that
                // has a number on this service. For services in Service.META, both buttons call
                // Appels.ouvrirMeta with the same conversation, and only their icon and label
                // differ.
                if (service == Service.GOOGLE && conv.number.isNotEmpty() && !conv.group) {
                    IconButton(onClick = { Appels.telephone(activity, conv.number) }, content = ComposableSingletonsFil.lambdaAppeler)
                    IconButton(onClick = { Appels.video(activity, conv.number) }, content = ComposableSingletonsFil.lambdaAppelVideo)
                } else if (service in Service.META) {
                    IconButton(onClick = { Appels.ouvrirMeta(activity, conv) }) {
                        Icon(Icons.Filled.Phone, t("Appel dans") + " " + service.court)
                    }
                    IconButton(onClick = { Appels.ouvrirMeta(activity, conv) }) {
                        Icon(Icones.camera, t("Appel vidéo dans") + " " + service.court)
                    }
                }
            }
            Box {
                // The Box anchors the dropdown to the overflow button.
                IconButton(onClick = { menu = true }, content = ComposableSingletonsFil.lambdaPlus)
                MenuFil(conv, menu, { menu = false }, ouvrir, chercher)
            }
        },
    )
}

/** Les actions de la conversation, ici et sur l'appui long d'une rangée de la boîte ([chercher] null). */
@Composable
fun MenuFil(conv: Conv, ouvert: Boolean, fermer: () -> Unit, ouvrir: (String) -> Unit, chercher: (() -> Unit)?) {
    val id = conv.id
    // Shared by the thread header and the inbox rows; ouvrir receives the same dialog names that
    // Fil dispatches on.
    DropdownMenu(ouvert, fermer, containerColor = P.menu, border = bordMenu) {
        // Each item closes the menu before running its action, so an action that opens a dialog
        // does not leave the menu up.
        @Composable
        fun item(texte: String, action: () -> Unit) =
            DropdownMenuItem(text = { Text(texte, color = P.texteFort) }, onClick = { fermer(); action() })
        if (chercher != null) item(t("Rechercher"), chercher)
        item(t("Médias")) { ouvrir("medias") }
        item(t("Contact")) { ouvrir("fiche") }
        // Labels follow the current mark, so each of these items toggles its mark through Marques.
        item(t(if (Marques.estEpinglee(id)) "Désépingler" else "Épingler en haut")) { Marques.basculerEpingle(id) }
        item(t(if (Marques.estFavori(id)) "Retirer des favoris" else "Ajouter aux favoris")) { Marques.basculerFavori(id) }
        item(t(if (Marques.estDansHead(id)) "Retirer du Head" else "Ajouter au Head")) { Marques.basculerHead(id) }
        // The private item appears when Prive is active, or when this conversation is already
        // private, so that it can still be unmarked.
        if (Prive.actif || Marques.estPrivee(id)) {
            val privee = Marques.estPrivee(id)
            item(t(if (privee) "Retirer des privées" else "Rendre privée")) { Marques.rendrePrivee(id, !privee) }
        }
        item(t("Mood")) { ouvrir("mood") }
        // basculerSourdine gets a callback that opens the sourdine dialog; when that callback runs
        // is decided inside basculerSourdine.
        item(t(if (Marques.enSourdine(id)) "Réactiver les notifications" else "Mettre en sourdine…")) {
            basculerSourdine(listOf(id)) { ouvrir("sourdine") }
        }
        // The label depends on whether RegroupementAuto already assigns a group; both labels open
        // the same classer dialog.
        item(t(if (RegroupementAuto.groupe(conv) != null) "Reclasser…" else "Classer…")) { ouvrir("classer") }
        item(t("Marquer comme spam")) { ouvrir("spam") }
    }
}

// ───── Liste des messages ─────

@Composable
private fun ListeMessages(conv: Conv, liste: List<Msg>, etat: LazyListState, ecrit: Ecrit?, trouve: String, ouvertA: Long) {
    val id = conv.id
    // asReversed gives a view with the newest message first, which matches reverseLayout. It is
    // remembered per list instance.
    val inverse = remember(liste) { liste.asReversed() }
    LazyColumn(
        Modifier.fillMaxSize(), state = etat, reverseLayout = true,
        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 10.dp, vertical = 8.dp),
    ) {
        // Toujours présent, pour que l'indice d'un message ne dépende pas de la frappe.
        item(key = "ecrit") { if (ecrit != null) BulleEcrit(ecrit, conv.group) else Spacer(Modifier.height(1.dp)) }
        // Keyed by message id, so rows keep their state when an older page adds items at the far
        // end.
        itemsIndexed(inverse, key = { _, m -> m.id }) { r, m ->
            val pos = liste.size - 1 - r
            // r counts from the newest, so pos maps back into liste; with 5 messages, r 0 is pos
            // 4. avant is the older neighbour and apres the newer one.
            val avant = liste.getOrNull(pos - 1)
            val apres = liste.getOrNull(pos + 1)
            // A date separator goes above the first message of each day, including the oldest
            // loaded one.
            val nouveauJour = avant == null || jourDe(avant.time) != jourDe(m.time)
            // premier starts a run on a new day, a change of side or sender, or right after an
            // admin line. It adds top spacing and allows the sender name or retro header.
            val premier = avant == null || nouveauJour || avant.fromMe != m.fromMe || avant.sender != m.sender || avant.kind == "admin"
            // dernier ends a run when the next message differs in side or sender, comes more than
            // 10 minutes (600000 ms) later, or falls on another day. For example, the same sender
            // at 10:00 and 10:11 makes two runs, and the 10:00 message gets the avatar, the tail
            // corner and the time.
            val dernier = apres == null || apres.fromMe != m.fromMe || apres.sender != m.sender ||
                apres.time - m.time > 10 * 60_000L || jourDe(apres.time) != jourDe(m.time)
            // trouve highlights the current search hit. debut is the message time only for
            // messages newer than ouvertA, and null otherwise.
            Column(Modifier.fillMaxWidth()) {
                if (nouveauJour) SeparateurJour(m.time)
                // Admin messages show as centred system text, with no bubble, reactions or menu.
                if (m.kind == "admin") MessageSysteme(m)
                else LigneMessage(conv, m, premier, dernier, m.id == trouve, if (m.time > ouvertA) m.time else null)
            }
        }
        // Placed last, so it appears at the visual top; Fil's enHaut check watches for it.
        item(key = "haut") {
            Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
                when {
                    // Shows a small spinner while an older page loads, a button when Depot says
                    // older pages exist, and nothing when neither is true.
                    Depot.chargement == id && liste.isNotEmpty() ->
                        CircularProgressIndicator(Modifier.size(22.dp), color = P.accent, strokeWidth = 2.dp)
                    Depot.plusAnciens[id] == true ->
                        TextButton(onClick = { Depot.plusVieux(id) }, content = ComposableSingletonsFil.lambdaMessagesPlusAnciens)
                }
            }
        }
    }
}

@Composable
private fun SeparateurJour(ms: Long) {
    // A centred day label in a pill shape.
    Box(Modifier.fillMaxWidth().padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
        Text(
            jour(ms), color = P.jourTexte, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clip(formePilule).background(P.jourFond).padding(horizontal = 10.dp, vertical = 3.dp),
        )
    }
}

@Composable
private fun MessageSysteme(m: Msg) {
    // Passes true as the second argument to traduirePont, while bubbles call it with the text
    // alone.
    Text(
        traduirePont(m.text, true), color = P.textePale, fontSize = 13.sp, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp),
    )
}

/** Le texte avec ses liens touchables. */
private fun avecLiens(texte: String): AnnotatedString = buildAnnotatedString {
    append(texte)
    val style = TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline))
    // addLink takes an exclusive end while IntRange.last is inclusive, so a link found at 6..12 is
    // annotated from 6 up to 13.
    for ((r, url) in Liens.trouver(texte)) addLink(LinkAnnotation.Url(url, style), r.first, r.last + 1)
}

private fun copier(ctx: Context, texte: String) {
    // Nothing happens when the clipboard service is unavailable; otherwise the text is set as a
    // plain-text clip.
    ctx.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Dalrilio", texte))
}

/** Un message : bulle (ou ligne en thème rétro), réactions, état d'envoi. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LigneMessage(conv: Conv, m: Msg, premier: Boolean, dernier: Boolean, trouve: Boolean, debut: Long?) {
    val ctx = LocalContext.current
    val moi = m.fromMe
    val mood = LocalMood.current
    // menu holds the long-press actions, grille the full emoji picker, and detail the dialog
    // listing who reacted.
    var menu by remember { mutableStateOf(false) }
    var grille by remember { mutableStateOf(false) }
    var detail by remember { mutableStateOf(false) }
    // The font size scales with Marques.tailleMessages; a factor of 1.25 gives 20 sp.
    val taille = 16.sp * Marques.tailleMessages
    val texte = traduirePont(m.text)
    // An emoji-only text with no attachment and no preview is drawn large and without a bubble.
    val seul = m.attachments.isEmpty() && m.apercu == null && emojiSeul(texte)
    // Taken from the raw text and used only for the "copy link" item.
    val lien = Liens.premier(m.text)
    // The time shows on every message when the option is set; otherwise it shows only at the end
    // of a run.
    val heureVisible = Marques.heureChaqueMessage || dernier
    // The empty onClick makes a plain tap do nothing, while a long press opens the menu.
    val appui = Modifier.combinedClickable(onLongClick = { menu = true }, onClick = {})

    Column(
        Modifier.fillMaxWidth().padding(top = if (premier) 6.dp else 1.dp),
        horizontalAlignment = if (moi && !P.retro) Alignment.End else Alignment.Start,
    ) {
        // The retro theme aligns everything to the start, with a name and time line only at the
        // start of a run and the content indented below.
        if (P.retro) {
            // Thème rétro : une ligne « Nom dit (heure) : » puis le texte en retrait.
            Column(appui.fillMaxWidth()) {
                // Own lines use monNom for the service. Other lines use the sender, or the
                // conversation name when the sender is empty.
                if (premier) EnteteLigne(if (moi) monNom(conv.service) else m.sender.ifEmpty { nomConv(conv) }, moi, heure(m.time))
                Column(Modifier.padding(start = retraitLigne)) {
                    if (texte.isNotEmpty()) Text(
                        avecLiens(texte), color = couleurTexteLigne(moi), fontSize = taille,
                        modifier = if (trouve) Modifier.background(P.trouve) else Modifier,
                    )
                    Pieces(m, 240.dp)
                    ApercuLien(m)
                }
            }
        } else {
            // In groups, the sender name appears above the first bubble of a run from someone
            // else, indented past the avatar column.
            if (conv.group && !moi && premier && m.sender.isNotEmpty())
                Text(m.sender, color = P.expediteur, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 40.dp, bottom = 2.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = if (moi) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.Bottom) {
                // A fixed 34 dp column keeps group bubbles aligned, and the author avatar fills it
                // only at the end of a run.
                if (conv.group && !moi) {
                    Box(Modifier.width(34.dp)) {
                        if (dernier) AvatarAuteur(m.sender, Depot.avatarAuteur(m), 28.dp)
                    }
                }
                if (seul) {
                    // popElastique receives debut, which is non-null only for messages that
                    // arrived after the thread opened.
                    Text(texte, fontSize = taille * ECHELLE_EMOJI_SEUL, modifier = appui.popElastique(debut))
                } else {
                    // All radii are 18 dp except the third, which drops to 4 dp on the last own
                    // bubble of a run, and the fourth, which drops to 4 dp on the last received
                    // one.
                    val forme = formeBulle(18.dp, 18.dp, if (moi && dernier) 4.dp else 18.dp, if (!moi && dernier) 4.dp else 18.dp)
                    // Own bubbles use the mood's sent colour or P.degrade. Received bubbles use
                    // the mood's received colour or the surface colour, with a border only when
                    // P.bordBulle is not fully transparent.
                    val fondBulle: Modifier = when {
                        moi && mood != null -> Modifier.background(mood.envoye, forme)
                        moi -> Modifier.background(P.degrade, forme)
                        else -> Modifier.background(mood?.recue(P.clair) ?: P.surface, forme)
                            .then(if (P.bordBulle.alpha > 0f) Modifier.border(1.dp, P.bordBulle, forme) else Modifier)
                    }
                    val couleurTexte = when {
                        moi -> mood?.texteEnvoye ?: P.surAccent
                        else -> mood?.texteRecu(P.clair) ?: P.texteFort
                    }
                    // Bubbles are capped at 320 dp, and weight without fill lets short ones stay
                    // narrow. The current search hit gets a 2 dp border in P.trouve.
                    Column(
                        Modifier.widthIn(max = 320.dp).weight(1f, fill = false).clip(forme).then(fondBulle)
                            .then(if (trouve) Modifier.border(2.dp, P.trouve, forme) else Modifier)
                            .then(appui).padding(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        Pieces(m, 240.dp)
                        // With no text and no attachments, m.apercu() fills the bubble instead.
                        if (texte.isNotEmpty()) Text(avecLiens(texte), color = couleurTexte, fontSize = taille)
                        else if (m.attachments.isEmpty()) Text(m.apercu(), color = couleurTexte, fontSize = taille)
                        ApercuLien(m)
                        if (heureVisible) EtatMessage(m, moi, mood != null)
                    }
                }
            }
        }
        // Emoji-only messages put the time and tick below, outside any bubble, and ignore the mood
        // colour.
        if (seul && heureVisible) EtatMessage(m, moi, false)
        if (m.reactions.isNotEmpty()) {
            Row(
                Modifier.padding(top = 2.dp, start = if (conv.group && !moi) 34.dp else 0.dp)
                    .clip(formePilule).background(P.surface).clickable { detail = true }
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            ) {
                // Reactions are grouped by emoji, with a count only above one: two 👍 and one ❤
                // give "👍 2 ❤". A tap opens DetailReactions.
                val parEmoji = m.reactions.groupBy { it.emoji }
                Text(parEmoji.entries.joinToString(" ") { (e, l) -> if (l.size > 1) "$e ${l.size}" else e }, fontSize = 14.sp, color = P.texte)
            }
        }
        // Shown only for own messages whose coche is ECHEC. The retry is clickable only when
        // Depot.peutReessayer accepts the message's tmpId.
        if (moi && coche(m) == Coche.ECHEC) {
            Text(
                t("Échec de l'envoi · Réessayer"), color = P.danger, fontSize = 12.sp,
                modifier = Modifier.clickable(enabled = Depot.peutReessayer(m.tmpId)) { Depot.reessayer(m.conv, m.tmpId) }
                    .padding(4.dp),
            )
        }
        DropdownMenu(menu, { menu = false }, containerColor = P.menu, border = bordMenu) {
            // Quick reactions show only for messages not flagged local: the first six of
            // EMOJIS_RAPIDES, plus a button that opens the full grid.
            if (!m.local) Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                for (e in EMOJIS_RAPIDES.take(6)) Text(
                    e, fontSize = 24.sp,
                    modifier = Modifier.clip(formeRonde).clickable { menu = false; Depot.reagir(m.conv, m.id, e) }.padding(6.dp),
                )
                IconButton(onClick = { menu = false; grille = true }) { Icon(Icons.Filled.Add, t("Plus de réactions"), tint = P.icone) }
            }
            // The copy items appear only when there is text or a link, and they copy the raw
            // m.text rather than the traduirePont output.
            if (m.text.isNotEmpty()) DropdownMenuItem(
                text = { Text(t("Copier le texte"), color = P.texteFort) },
                leadingIcon = ComposableSingletonsFil.lambdaCopierTexte,
                onClick = { menu = false; copier(ctx, m.text) },
            )
            if (lien != null) DropdownMenuItem(
                text = { Text(t("Copier le lien"), color = P.texteFort) },
                leadingIcon = ComposableSingletonsFil.lambdaCopierLien,
                onClick = { menu = false; copier(ctx, lien) },
            )
        }
    }
    // The picker and the reactions dialog sit outside the Column. A picked emoji closes the grid
    // and goes to Depot.reagir.
    if (grille) GrilleEmojis({ grille = false }) { e -> grille = false; Depot.reagir(m.conv, m.id, e) }
    if (detail) DetailReactions(m) { detail = false }
}

/** Heure et coche d'envoi au pied d'une bulle. */
@Composable
private fun EtatMessage(m: Msg, moi: Boolean, avecMood: Boolean) {
    // Own messages in a mood use the mood's time colour when the mood defines one, otherwise the
    // default sent colour.
    val couleur = when {
        moi && avecMood -> LocalMood.current?.heureEnvoyee ?: P.heureEnvoyee
        moi -> P.heureEnvoyee
        else -> P.heureRecue
    }
    Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(heure(m.time), color = couleur, fontSize = 11.sp)
        if (moi) {
            // Icon by coche: a clock while sending, one check when sent, two checks when
            // delivered, two checks in P.luSurBulle when read, and an error icon in
            // P.echecSurBulle on failure. AUCUNE shows the time alone.
            val (icone, teinte) = when (coche(m)) {
                Coche.ENVOI -> Icones.horloge to couleur
                Coche.ENVOYE -> Icons.Filled.Done to couleur
                Coche.DISTRIBUE -> Icons.Filled.DoneAll to couleur
                Coche.LU -> Icons.Filled.DoneAll to P.luSurBulle
                Coche.ECHEC -> Icons.Filled.ErrorOutline to P.echecSurBulle
                Coche.AUCUNE -> null to couleur
            }
            // The icon's content description comes from statut applied to the raw status.
            if (icone != null) Icon(icone, ca.dalrilio.android.statut(m.status), Modifier.padding(start = 3.dp).size(14.dp), tint = teinte)
        }
    }
}

/** Qui a réagi ; ma réaction se retire d'ici. */
@Composable
private fun DetailReactions(m: Msg, fermer: () -> Unit) {
    // Only the first of my reactions can be removed. Its button closes the dialog and sends that
    // same emoji again through Depot.reagir.
    val mienne = m.reactions.firstOrNull { it.fromMe }
    AlertDialog(
        onDismissRequest = fermer,
        containerColor = P.menu,
        title = { Text(t("Réactions"), color = P.texteFort, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                for (r in m.reactions) Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(r.emoji, fontSize = 22.sp)
                    Spacer(Modifier.width(10.dp))
                    Text(if (r.fromMe) t("Vous") else r.sender.ifEmpty { t("Quelqu'un") }, color = P.texte)
                }
            }
        },
        confirmButton = {
            if (mienne != null) TextButton(
                onClick = { fermer(); Depot.reagir(m.conv, m.id, mienne.emoji) },
                content = ComposableSingletonsFil.lambdaRetirer,
            )
        },
        dismissButton = { TextButton(onClick = fermer) { Text(t("Fermer"), color = P.texte) } },
    )
}

// ───── Pièces jointes et aperçus ─────

/** Les pièces d'un message : images en vignette, le reste en fiche de fichier. */
@Composable
private fun Pieces(m: Msg, largeur: androidx.compose.ui.unit.Dp) {
    // A 4 dp spacer follows each attachment, the last one included.
    for (p in m.attachments) {
        if (p.estImage) ImagePiece(p, largeur) else FichierPiece(p)
        Spacer(Modifier.height(4.dp))
    }
}

@Composable
private fun ImagePiece(p: Piece, largeur: androidx.compose.ui.unit.Dp) {
    val scope = rememberCoroutineScope()
    // A local path when the media is downloaded. When it is null, a download starts once for each
    // mediaId.
    val chemin = Depot.medias[p.mediaId]
    LaunchedEffect(p.mediaId) { if (chemin == null) telechargerPiece(p) }
    // The ratio is clamped between 0.5 and 2, so a 4000×1000 image gives 4 and is drawn at 2; an
    // unknown size gives a square.
    val ratio = if (p.w > 0 && p.h > 0) (p.w.toFloat() / p.h).coerceIn(0.5f, 2f) else 1f
    val cadre = Modifier.width(largeur).aspectRatio(ratio).clip(forme(12.dp))
    when {
        chemin != null -> ImageFichier(chemin, cadre.clickable { Depot.ouvrirPiece(p) }, enAttente = { AttentePiece() })
        // After a failed download, a tap clears the failure flag and then retries. Clearing it
        // first makes the frame fall back to the spinner branch.
        Depot.echecs[p.mediaId] == true -> Box(
            cadre.background(P.surface).clickable {
                Depot.echecs.remove(p.mediaId)
                scope.launch { telechargerPiece(p) }
            },
            contentAlignment = Alignment.Center,
        ) { Text(t("Indisponible · réessayer"), color = P.textePale, fontSize = 13.sp) }
        else -> Box(cadre.background(P.surface), contentAlignment = Alignment.Center) { AttentePiece() }
    }
}

@Composable
private fun AttentePiece() {
    CircularProgressIndicator(Modifier.size(22.dp), color = P.accent, strokeWidth = 2.dp)
}

/** Un fichier : icône, nom, taille ; le toucher le télécharge puis l'ouvre. */
@Composable
private fun FichierPiece(p: Piece) {
    // A video shows its thumbnail at 16:9 with a play icon when Depot has one.
    val video = p.mime.startsWith("video/")
    val vignette = Depot.vignettes[p.mediaId]
    Column(Modifier.widthIn(max = 260.dp).carte(12.dp).clickable { Depot.ouvrirPiece(p) }) {
        if (video && vignette != null) Box(contentAlignment = Alignment.Center) {
            ImageFichier(vignette, Modifier.width(240.dp).aspectRatio(16f / 9f))
            Icon(Icons.Filled.PlayArrow, t("Vidéo"), Modifier.size(40.dp), tint = Color.White)
        }
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // A spinner shows while the media downloads; otherwise a video or file icon.
            if (Depot.telechargements[p.mediaId] == true) AttentePiece()
            else Icon(if (video) Icones.video else Icones.fichier, null, Modifier.size(22.dp), tint = P.icone)
            Spacer(Modifier.width(8.dp))
            Column {
                Text(p.name.ifEmpty { t("Fichier") }, color = P.texteFort, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The detail line shows the failure message first, else the readable size, else
                // nothing.
                val detail = when {
                    Depot.echecs[p.mediaId] == true -> t("Indisponible · réessayer")
                    p.size > 0 -> tailleLisible(p.size)
                    else -> ""
                }
                if (detail.isNotEmpty()) Text(detail, color = P.textePale, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Uses binary units: 1 shl 20 is 1048576 and 1 shl 10 is 1024. 1572864 gives "1.5 Mo", 5000 gives
 * "4 ko" because shr 10 truncates, and 900 gives "900 o".
 */
private fun tailleLisible(o: Long): String = when {
    o >= 1 shl 20 -> "%.1f Mo".format(o / 1048576.0)
    o >= 1 shl 10 -> "${o shr 10} ko"
    else -> "$o o"
}

/** L'aperçu du lien d'un message : image, titre, description, domaine. */
@Composable
private fun ApercuLien(m: Msg) {
    // Returns before drawing anything when Apercus has no preview for this message.
    val (lp, image) = Apercus.de(m) ?: return
    // The url is opened inside runCatching, so a failed open does not throw out of the click
    // handler.
    val ouvrir = LocalUriHandler.current
    Column(
        Modifier.padding(top = 6.dp).widthIn(max = 280.dp).carte(10.dp)
            .clickable { runCatching { ouvrir.openUri(lp.url) } },
    ) {
        if (image != null) ImageFichier(image, Modifier.fillMaxWidth().heightIn(max = 150.dp).aspectRatio(1.91f))
        Column(Modifier.padding(8.dp)) {
            if (lp.title.isNotEmpty()) Text(lp.title, color = P.texteFort, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (lp.description.isNotEmpty()) Text(lp.description, color = P.texte, fontSize = 13.sp, maxLines = 3,
                overflow = TextOverflow.Ellipsis)
            // The footer falls back from domaine to site.
            Text(lp.domaine.ifEmpty { lp.site }, color = P.textePale, fontSize = 12.sp, maxLines = 1)
        }
    }
}

/** Bouton de retour en bas, avec « Nouveaux messages » si un message est arrivé entre-temps. */
@Composable
private fun BoutonBas(etat: LazyListState, liste: List<Msg>, scope: CoroutineScope, modifier: Modifier) {
    // The button appears when the first visible index is above 3, meaning the reader has scrolled
    // away from the newest end.
    val loin by remember { derivedStateOf { etat.firstVisibleItemIndex > 3 } }
    var vuDernier by remember { mutableStateOf<String?>(null) }
    val dernier = liste.lastOrNull()?.id
    // On moving away, the newest id is remembered; on coming back, it is forgotten. A message
    // arriving in between changes dernier, which shows the label.
    LaunchedEffect(loin) { vuDernier = if (loin) dernier else null }
    if (!loin) return
    val nouveaux = dernier != vuDernier
    // A tap scrolls back with scrollToTopIfNotEmpty in the screen's scope.
    Row(
        modifier.padding(12.dp).clip(formePilule).background(P.menu)
            .clickable { scope.launch { scrollToTopIfNotEmpty(liste, etat) } }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (nouveaux) Text(t("Nouveaux messages"), color = P.accent, fontSize = 13.sp, modifier = Modifier.padding(end = 4.dp))
        Icon(Icons.Filled.KeyboardArrowDown, t("Descendre"), tint = P.icone)
    }
}

// ───── Demande de message ─────

@Composable
private fun DemandeMessage(accepter: () -> Unit, ignorer: () -> Unit) {
    // A card that sits above the navigation bar, holding the ignore and accept actions.
    Column(
        Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.navigationBars).padding(12.dp).carte(16.dp).padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(t("Demande de message"), color = P.texteFort, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TextButton(onClick = ignorer, content = ComposableSingletonsFil.lambdaIgnorer)
            Button(
                onClick = accepter, shape = formeBouton,
                colors = ButtonDefaults.buttonColors(containerColor = P.accentPlein, contentColor = P.surAccent),
                content = ComposableSingletonsFil.lambdaAccepter,
            )
        }
    }
}

// ───── Saisie ─────

/** Barre d'écriture : pièces à joindre, champ, joindre, envoyer ou emoji rapide. */
@Composable
private fun Saisie(conv: Conv, ctx: Context) {
    val id = conv.id
    val service = conv.service
    // The draft and attachments are keyed on the conversation id, so switching threads starts with
    // both empty.
    var texte by remember(id) { mutableStateOf("") }
    val pieces = remember(id) { mutableStateListOf<Uri>() }
    var joindre by remember { mutableStateOf(false) }
    // Holds the Uri handed to the camera, because TakePicture and CaptureVideo return only a
    // Boolean.
    var capture by remember { mutableStateOf<Uri?>(null) }
    val requete = remember { FocusRequester() }
    // Le geste « Répondre » de la liste ouvre le clavier ici.
    LaunchedEffect(Gestes.clavierPour) {
        // The gesture request is consumed only when it names this conversation, and then focus
        // moves to the field.
        if (Gestes.clavierPour == id) {
            Gestes.clavierPour = null
            runCatching { requete.requestFocus() }
        }
    }
    // Picked items are appended to pieces; a cancelled pick returns an empty list and adds
    // nothing.
    val medias = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { pieces.addAll(it) }
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok -> if (ok) capture?.let(pieces::add) }
    val video = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { ok -> if (ok) capture?.let(pieces::add) }
    val fichiers = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { pieces.addAll(it) }

    // By default this sends the draft. The rapide path sends the quick emoji and leaves the draft
    // untouched.
    fun envoyer(contenu: String = texte, rapide: Boolean = false) {
        // When Depot.pret refuses the service, a short toast shows and both the draft and the
        // attachments stay.
        if (!Depot.pret(service)) {
            Toast.makeText(ctx, t("Envoi impossible pour l'instant"), Toast.LENGTH_SHORT).show()
            return
        }
        if (pieces.isNotEmpty()) {
            // With attachments, Envoi gets a copy of the Uris and the trimmed text, and errors
            // come back as a long toast. pieces is cleared right after the call returns. Without
            // attachments, Depot.envoyer gets the text untrimmed.
            Envoi.envoyer(ctx, id, pieces.toList(), contenu.trim()) { erreur ->
                Toast.makeText(ctx, erreur, Toast.LENGTH_LONG).show()
            }
            pieces.clear()
        } else Depot.envoyer(id, contenu, rapide)
        if (!rapide) texte = ""
    }

    Column(Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.navigationBars)) {
        // The pending attachments are shown in a row above the field.
        if (pieces.isNotEmpty()) LazyRow(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A snapshot so that item indices refer to a stable list while rows draw.
            val liste = pieces.toList()
            items(liste.size) { i -> SaisieItemContent(liste, pieces)(this, i) }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.Bottom) {
            // The attach menu is shown only when the service supports files.
            if (service.fichiers) Box {
                IconButton(onClick = { joindre = true }) { Icon(Icons.Filled.Add, t("Joindre"), tint = P.icone) }
                DropdownMenu(joindre, { joindre = false }, containerColor = P.menu, border = bordMenu) {
                    DropdownMenuItem(ComposableSingletonsFil.lambdaPhotosVideos, {
                        joindre = false
                        medias.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                    }, leadingIcon = ComposableSingletonsFil.lambdaIconeImages)
                    DropdownMenuItem(ComposableSingletonsFil.lambdaAppareilPhoto, {
                        joindre = false
                        // uriCapture creates the target file Uri, which is stored in capture
                        // before the camera starts.
                        Envoi.uriCapture(ctx, "jpg").also { capture = it; photo.launch(it) }
                    }, leadingIcon = ComposableSingletonsFil.lambdaIconePhoto)
                    DropdownMenuItem(ComposableSingletonsFil.lambdaVideo, {
                        joindre = false
                        Envoi.uriCapture(ctx, "mp4").also { capture = it; video.launch(it) }
                    }, leadingIcon = ComposableSingletonsFil.lambdaIconeVideo)
                    DropdownMenuItem(ComposableSingletonsFil.lambdaFichier, {
                        joindre = false
                        // Accepts any MIME type.
                        fichiers.launch(arrayOf("*/*"))
                    }, leadingIcon = ComposableSingletonsFil.lambdaIconeFichier)
                }
            }
            Box(
                Modifier.weight(1f).champRond().padding(horizontal = 14.dp, vertical = 11.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder is drawn under the field while the draft is empty.
                if (texte.isEmpty()) Text(t("Message"), color = P.textePale, fontSize = 16.sp)
                BasicTextField(
                    texte, { texte = it },
                    textStyle = TextStyle(color = P.texteFort, fontSize = 16.sp, fontFamily = P.police),
                    cursorBrush = SolidColor(P.accent), maxLines = 6,
                    modifier = Modifier.fillMaxWidth().focusRequester(requete),
                )
            }
            Spacer(Modifier.width(6.dp))
            // Shows the send button when there is text or an attachment, otherwise the quick emoji
            // if one is set, otherwise nothing.
            val rapide = Marques.emojiRapide(id)
            when {
                texte.isNotBlank() || pieces.isNotEmpty() -> Box(
                    Modifier.size(44.dp).boutonEnvoi().clickable { envoyer() },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.AutoMirrored.Filled.Send, t("Envoyer"), Modifier.size(20.dp), tint = P.surAccent) }
                rapide != null -> Box(
                    Modifier.size(44.dp).clip(formeRonde).clickable { envoyer(rapide, true) },
                    contentAlignment = Alignment.Center,
                ) { EmojiCentre(rapide, 26f) }
            }
        }
    }
}

/** Vignette d'une pièce prête à partir, avec sa croix pour la retirer. */
@Composable
fun VignetteAEnvoyer(uri: Uri, onEnvoyer: () -> Unit) {
    val ctx = LocalContext.current
    // Envoi.vignette loads the thumbnail, and it reloads when uri changes. While it is null, a
    // file icon and the name from Envoi.nom are shown instead.
    val image by produceState<androidx.compose.ui.graphics.ImageBitmap?>(null, uri) { value = Envoi.vignette(ctx, uri) }
    Box(Modifier.size(72.dp).clip(forme(10.dp)).background(P.surface)) {
        val img = image
        if (img != null) androidx.compose.foundation.Image(img, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Column(Modifier.fillMaxSize().padding(6.dp), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icones.fichier, null, Modifier.size(22.dp), tint = P.icone)
            Text(remember(uri) { Envoi.nom(ctx, uri) }, color = P.texte, fontSize = 10.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // The small round button in the corner calls onEnvoyer.
        Box(
            Modifier.align(Alignment.TopEnd).padding(2.dp).size(22.dp).clip(formeRonde).background(P.menu).clickable(onClick = onEnvoyer),
            contentAlignment = Alignment.Center,
        ) { Box(Modifier.size(16.dp)) { ComposableSingletonsFil.lambdaFermerTeinte() } }
    }
}

// ───── Galerie ─────

/** Les photos et vidéos des messages chargés, en grille ; une image s'agrandit d'un toucher. */
@Composable
private fun Galerie(liste: List<Msg>, fermer: () -> Unit) {
    // Lists media newest first, keeping only images and videos, with one entry per mediaId across
    // all messages.
    val medias = remember(liste) {
        liste.asReversed().flatMap { it.attachments }.filter { it.estImage || it.mime.startsWith("video/") }
            .distinctBy { it.mediaId }
    }
    // Holds the path of the image shown full screen; null hides the viewer.
    var agrandie by remember { mutableStateOf<String?>(null) }
    val agrandir: (String) -> Unit = { agrandie = it }
    Dialog(onDismissRequest = fermer, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(P.fond)) {
            BarreHaut(
                title = ComposableSingletonsFil.lambdaMedias,
                navigationIcon = { IconButton(onClick = fermer, content = ComposableSingletonsFil.lambdaFermer) },
            )
            // The empty notice is drawn above the grid, which stays empty.
            if (medias.isEmpty()) Text(
                t("Aucun média dans les messages chargés."), color = P.textePale,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(32.dp),
            )
            // Columns adapt to the width, each at least 110 dp.
            LazyVerticalGrid(
                GridCells.Adaptive(110.dp), Modifier.fillMaxSize().padding(2.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp), verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                items(medias, key = { it.mediaId }) { p ->
                    val chemin = if (p.estImage) Depot.medias[p.mediaId] else Depot.vignettes[p.mediaId]
                    // Missing images download once for each mediaId while their tile is composed.
                    LaunchedEffect(p.mediaId) { if (p.estImage && chemin == null) telechargerPiece(p) }
                    // A downloaded image gets its click from GalerieAgrandir with agrandir and its
                    // path; anything else goes to Depot.ouvrirPiece.
                    val clic: () -> Unit = if (p.estImage && chemin != null) GalerieAgrandir(agrandir, chemin) else { { Depot.ouvrirPiece(p) } }
                    Box(Modifier.aspectRatio(1f).background(P.surface).clickable(onClick = clic), contentAlignment = Alignment.Center) {
                        if (chemin != null) ImageFichier(chemin, Modifier.fillMaxSize(), cote = 512)
                        else if (p.estImage) AttentePiece()
                        if (!p.estImage) Icon(Icons.Filled.PlayArrow, t("Vidéo"), Modifier.size(36.dp), tint = Color.White)
                    }
                }
            }
        }
        // A second full-screen dialog is stacked on the gallery. A tap anywhere or back clears
        // agrandie and returns to the grid.
        agrandie?.let { chemin ->
            Dialog(onDismissRequest = { agrandie = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
                Box(Modifier.fillMaxSize().background(Color.Black).clickable { agrandie = null }, contentAlignment = Alignment.Center) {
                    ImageFichier(chemin, Modifier.fillMaxSize(), cote = 2048, contentScale = ContentScale.Fit)
                }
            }
        }
    }
}
