/*
 * Builds the root Compose UI and the conversation list screen. App keeps the navigation stack, the
 * current view, the open chat id and a few flags in remembered MutableState holders. It passes
 * these holders down, so child composables change them directly, and it handles open requests that
 * arrive through Depot.aOuvrir. Liste owns the search, group, reorder and new-message state and
 * shares those holders with its top bar, its button and ListeContenu. ListeContenu filters, sorts
 * and groups conversations from Depot and Marques, then listeDetails builds the lazy list items in
 * a fixed order. tirerPourChercher turns pulls at the top of the list into opening and closing the
 * search field.
 */
package ca.dalrilio.android.ui

import android.app.Activity
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import ca.dalrilio.android.Contacts
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Marques
import ca.dalrilio.android.espaceDe
import dev.chrisbanes.haze.rememberHazeState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.R
import ca.dalrilio.android.t
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalFocusManager
import ca.dalrilio.android.GroupeAuto
import ca.dalrilio.android.Service
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.IconButton
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarResult
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.launch
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.nestedscroll.nestedScroll
import ca.dalrilio.android.Conv
import ca.dalrilio.android.LigneBoite
import ca.dalrilio.android.RegroupementAuto
import ca.dalrilio.android.nomAffiche
import ca.dalrilio.android.plier
import ca.dalrilio.android.repartir
import ca.dalrilio.android.tropAncienne
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import ca.dalrilio.android.ContactTrouve
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Velocity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.filled.Close
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import ca.dalrilio.android.ChoixNouveau
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import ca.dalrilio.android.Etat
import androidx.compose.foundation.Image
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextButton
import androidx.compose.runtime.State

/**
 * Compared with LocalConfiguration.screenWidthDp in App: a width of 600 counts as large and 599
 * does not.
 */
const val LARGEUR_RAIL = 600 // minimum window width (dp) for the wide layout

/** Root: loads the stored settings, holds the navigation state and lays out
 *  the window content over its background. */
@Composable
fun App(activite: Activity, prive: Boolean = false) {
    val context: Context = activite
    // These three loads run on every composition of App, not only the first.
    Taille.charger(context)
    Pastilles.charger(context)
    ServicesCaches.charger(context)
    // The navigation stack starts with Liste, and its last element is the visible screen. It must
    // therefore never be empty, or last() throws.
    val pile = remember { mutableStateOf(listOf<Ecran>(Ecran.Liste)) }
    val vueState = remember { mutableStateOf(if (prive) Vue.Privees else Vue.Tout) }
    // Id of the open chat, or null when none is open; it is read and written through getChoix and
    // setChoix.
    val ouverte = remember { mutableStateOf<String?>(null) }
    // An open chat that does not belong to this view (private or not) is closed.
    val horsVue = getChoix(ouverte)?.let { Marques.estPrivee(it) != prive } ?: false
    // Keyed on horsVue, so the chat is cleared once when the flag turns true, including on the
    // first composition.
    LaunchedEffect(horsVue) {
        if (horsVue) {
            setChoix(ouverte, null)
        }
    }
    // The top of the stack; Ecran values pushed after Liste sit above it.
    val ecran = getEcrans(pile).last()
    // Two panes when the window is wide enough and the setting is on.
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    val large = screenWidthDp >= LARGEUR_RAIL
    // The two-pane setting only applies when the window is already large. A narrow window always
    // gets a single pane.
    val deuxVolets = large && Marques.deuxVolets
    val espaceAffiche = remember { mutableStateOf<SectionReglages?>(null) }

    // Back is handled while there is a screen to pop, or an open chat outside
    // the two-pane layout.
    val retourActif = getEcrans(pile).size > 1 || (getChoix(ouverte) != null && !deuxVolets)
    BackHandler(enabled = retourActif) { retour(deuxVolets, pile, ouverte) }
    LifecycleEventEffect(Lifecycle.Event.ON_START) {
        // Runs at every ON_START, so each return to the foreground calls Contacts.auPremierPlan
        // again.
        Contacts.auPremierPlan(activite)
    }

    val anciennesMontrees = remember { mutableStateOf(false) }
    // Outside the Tout view, the old conversations are folded again.
    val vue = getVue(vueState)
    LaunchedEffect(vue) {
      // Reads vueState again rather than the captured vue; both hold the same value when the
      // effect starts.
      if (getVue(vueState) != Vue.Tout) setVerrouille(anciennesMontrees, false)
    }
    val espaceGroupes = remember { mutableStateOf<String?>(null) }
    // Opens a chat requested from outside (Depot.aOuvrir); a request for a
    // private chat is dropped, and the private view ignores requests.
    val aOuvrir = Depot.aOuvrir
    LaunchedEffect(aOuvrir) {
        // The private instance returns without clearing Depot.aOuvrir, so the request stays
        // pending for a non-private App.
        if (prive) return@LaunchedEffect
        if (aOuvrir != null && Marques.estPrivee(aOuvrir)) {
            // Clearing the request changes aOuvrir to null, which restarts this effect; on that
            // run neither branch applies.
            Depot.aOuvrir = null
        } else if (aOuvrir != null) {
            // Resets the stack to the list alone, so the opened chat is not hidden under a pushed
            // screen.
            setEcrans(pile, listOf(Ecran.Liste))
            // a large conversation opens in the groups view, within its space
            val conv = Depot.convs.firstOrNull { it.id == aOuvrir && it.large }
            setVue(vueState, if (conv != null) Vue.Groupes else Vue.Tout)
            setTitre(espaceGroupes, conv?.let { espaceDe(it, Depot.groupes) })
            setChoix(ouverte, aOuvrir)
            Depot.aOuvrir = null
          }
    }
    // The lambda captures the shared state holders, so whatever appContent changes is seen by App
    // and by appContenu alike.
    val contenu: @Composable () -> Unit = { appContent(deuxVolets, large, prive, vueState, ouverte, espaceGroupes, pile, espaceAffiche, anciennesMontrees) }
    // Blur state, shared with the content through LocalFlou.
    val hazeState = rememberHazeState()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
      // Window background, used as the "fond" blur source.
      Box(Modifier.fillMaxSize().sourceFlou(hazeState, "fond", 0f).fondFenetre())
      CompositionLocalProvider(LocalFlou provides hazeState) {
        appContenu(large, ecran, prive, deuxVolets, vueState, espaceGroupes, pile, ouverte, espaceAffiche, activite, contenu, screenWidthDp, hazeState)
      }
    }
}

// Ligne indiquant combien de conversations plus anciennes sont cachées,
// suivie d'un lien « Afficher ».
@Composable
private fun LigneAnciennes(count: Int, onAfficher: () -> Unit) {
    // A count of 1 uses the singular text. Any other count is prefixed, so 3 gives "3 " followed
    // by the plural text, and then " · " is added before the link.
    val s = if (count == 1) t("1 conversation plus ancienne cachée")
            else "$count ${t("conversations plus anciennes cachées")}"
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("$s · ", color = P.textePale, fontSize = 13.sp)
        // Only the "Afficher" text is clickable; the padding added after clickable enlarges the
        // visible spacing, not the touch target.
        Text(t("Afficher"), color = P.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable(onClick = onAfficher).padding(vertical = 4.dp))
    }
}

// Volet affiché tant qu'aucune conversation n'est choisie.
@Composable
internal fun VoletVide() {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is tinted with P.choisi and has no content description, so accessibility reads
        // only the text below it.
        Icon(painterResource(R.drawable.ic_notif), null, modifier = Modifier.size(72.dp), tint = P.choisi)
        Spacer(Modifier.size(14.dp))
        Text(t("Choisissez une conversation"), color = P.textePale, fontSize = 15.sp)
    }
}

// Écran de la liste : état de la recherche, du filtre, du groupe ouvert et du nouveau
// message, gestion du retour et des effets, puis l'échafaudage avec ses barres, ses
// annonces et son contenu.
@Composable
internal fun Liste(
    vue: Vue,
    choisie: String?,
    large: Boolean,
    ouvrir: (String) -> Unit,
    retiree: (String) -> Unit,
    choisirVue: (Vue) -> Unit,
    reglages: (SectionReglages?) -> Unit,
    verrouiller: (() -> Unit)?,
    serveur: () -> Unit,
    connecter: (Service, String) -> Unit,
    anciennesMontrees: Boolean,
    montrerAnciennes: () -> Unit,
) {
    // Each state is kept both as a MutableState object, which is handed to the child composables,
    // and as a delegated var for local reads and writes. Both refer to the same value.
    val etatReorganiser = remember { mutableStateOf(false) }
    var reorganiser by etatReorganiser
    val etatFiltre = remember { mutableStateOf("") }
    var filtre by etatFiltre
    val etatGroupeOuvert = remember { mutableStateOf<GroupeAuto?>(null) }
    var groupeOuvert by etatGroupeOuvert
    val etatRechercheOuverte = remember { mutableStateOf(false) }
    var rechercheOuverte by etatRechercheOuverte
    val etatFocaliser = remember { mutableStateOf(false) }
    var focaliser by etatFocaliser
    val focus = LocalFocusManager.current
    // Retour depuis un service ouvre la boîte de réception.
    BackHandler(enabled = vue is Vue.DuService) { choisirVue(Vue.Tout) }

    // Fermeture de la recherche : efface le texte et relâche le focus.
    fun fermerRecherche() {
        // Unlike the top-level fermerRecherche, this one always clears focus, whether or not the
        // search was open.
        rechercheOuverte = false
        focaliser = false
        filtre = ""
        focus.clearFocus()
    }

    // Le retour ferme la recherche ouverte ou vide le filtre encore saisi.
    val avecRecherche = rechercheOuverte || filtre.isNotEmpty()
    // Also enabled when the field is closed but text remains, so back clears leftover filter text
    // before it changes view.
    BackHandler(enabled = avecRecherche) { fermerRecherche() }
    // Le passage de `choisie` à null après une conversation choisie referme la recherche.
    val precedente = remember { arrayOfNulls<String>(1) }
    LaunchedEffect(choisie) {
        if (choisie == null && precedente[0] != null) fermerRecherche()
        precedente[0] = choisie
    }
    val etatNouveauMessage = remember { mutableStateOf(false) }
    var nouveauMessage by etatNouveauMessage
    val annonce = remember { SnackbarHostState() }
    val sceneCoroutine = rememberCoroutineScope()
    // Le retour ferme le groupe ouvert.
    BackHandler(enabled = groupeOuvert != null) { groupeOuvert = null }
    // Changer de vue réinitialise la réorganisation, le groupe ouvert et la recherche.
    LaunchedEffect(vue) {
        // The effect also runs on the first composition, so entering the screen starts with the
        // search closed and the group cleared.
        reorganiser = false
        groupeOuvert = null
        fermerRecherche()
        // Les archives se chargent à l'ouverture de leur vue.
        if (vue == Vue.Archives) Depot.chargerArchives()
    }

    // The when is exhaustive over Vue, so adding a Vue case requires a title here.
    val titre = when (vue) {
        Vue.Tout -> t("Boîte de réception")
        Vue.Privees -> t("Privées")
        Vue.Groupes -> t("Canaux")
        Vue.Archives -> t("Archives")
        Vue.Favoris -> t("Favoris")
        is Vue.DuService -> vue.service.titre
    }

    // Fond explicite de l'écran (`P.ecran`).
    Scaffold(
        containerColor = P.ecran,
        topBar = { ListeBarreHaut(titre, focus, vue, verrouiller, large, reglages, etatRechercheOuverte, etatFocaliser, etatFiltre, etatReorganiser) },
        bottomBar = { ListeBarreBas(large, vue, choisirVue) },
        snackbarHost = { ListeAnnonces(annonce) },
        floatingActionButton = { ListeBouton(vue, etatReorganiser, etatNouveauMessage) },
    ) { p ->
        ListeContenu(vue, anciennesMontrees, focus, etatFiltre, etatGroupeOuvert, etatReorganiser, etatRechercheOuverte, etatFocaliser, reglages, serveur, connecter, large, choisirVue, choisie, ouvrir, retiree, sceneCoroutine, montrerAnciennes, annonce, p)
    }
    // Composed outside the Scaffold whenever the flag is set. Its first callback resets the flag,
    // which removes it from composition.
    if (nouveauMessage) NouveauMessage({ nouveauMessage = false }, ouvrir)
}

/** Barre du haut de la liste : titre, recherche, réorganisation des favoris, verrou de la vue
 *  privée, réglages (sans rail) et mon avatar. */
@Composable
fun ListeBarreHaut(
    titre: String, gestionnaire: FocusManager, vue: Vue, verrouiller: (() -> Unit)?, large: Boolean,
    reglages: (SectionReglages?) -> Unit, etatRecherche: MutableState<Boolean>,
    etatChampVise: MutableState<Boolean>, etatFiltre: MutableState<String>, etatReorganiser: MutableState<Boolean>,
) {
    var reorganiser by etatReorganiser
    var rechercheActive by etatRecherche   // la loupe ouvre la recherche
    var champVise by etatChampVise

    BarreHaut(
        title = {
            Text(titre, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        },
        // Sans rail (écran étroit), mon avatar et ses notes s'ouvrent d'ici.
        navigationIcon = { if (!large && verrouiller == null) BoutonAvatarMoi(30.dp) },
        actions = {
            IconButton(onClick = {
                if (rechercheActive) fermerRecherche(gestionnaire, etatRecherche, etatChampVise, etatFiltre)
                else { champVise = true; rechercheActive = true }
            }) {
                Icon(Icons.Filled.Search, t("Rechercher"),
                    tint = if (rechercheActive) P.accentBarre else P.iconeBarre)
            }
            if (vue == Vue.Favoris && Marques.favoris.size > 1) {
                IconButton(onClick = { reorganiser = !reorganiser }) {
                    if (reorganiser) Icon(Icons.Filled.Check, t("Terminé"), tint = P.accentBarre)
                    else Icon(Icones.reorganiser, t("Réorganiser"), tint = P.iconeBarre)
                }
            }
            // Vue privée : le verrou ; sans rail, les réglages (liste des sections).
            if (verrouiller != null) IconButton(onClick = verrouiller, content = ComposableSingletonsApp.verrouillerIcon)
            else if (!large) IconButton(onClick = { reglages(null) }, content = ComposableSingletonsApp.settingsIcon)
        },
        colors = barreCouleurs(),
    )
}

// Ferme la recherche : rend le focus si elle était ouverte, replie le champ et vide le texte.
internal fun fermerRecherche(
    gestionnaire: FocusManager, rechercheActive: MutableState<Boolean>,
    champVise: MutableState<Boolean>, recherche: MutableState<String>,
) {
    // Focus is released only when the search was open, so closing an already closed search leaves
    // focus elsewhere untouched.
    if (rechercheActive.value) gestionnaire.clearFocus()
    rechercheActive.value = false
    champVise.value = false
    recherche.value = ""
}

// Remplace l'annonce en cours ; « Annuler » n'est proposé que si une action d'annulation est fournie.
fun annoncer(portee: CoroutineScope, barreMessages: SnackbarHostState, message: String, annuler: (() -> Unit)?) {
    // These coroutines are cancelled when the list leaves the composition, which drops any
    // snackbar still waiting for a result.
    portee.launch {
        // SnackbarHostState queues showSnackbar calls, so the current snackbar is dismissed first
        // and the new message shows at once instead of waiting.
        barreMessages.currentSnackbarData?.dismiss()
        // With a null action label no button is shown, so ActionPerformed can only come back when
        // annuler was given.
        val resultat = barreMessages.showSnackbar(message, if (annuler != null) t("Annuler") else null,
            duration = SnackbarDuration.Short)
        if (resultat == SnackbarResult.ActionPerformed) annuler?.invoke()
    }
}

/**
 * Only the narrow layout outside the private view gets the bottom bar; BarreBas receives the view
 * to mark and the callback to switch views.
 */
@Composable
fun ListeBarreBas(large: Boolean, vue: Vue, onVue: (Vue) -> Unit) {
    // No bottom bar appears beside the rail (wide window) or in the private view.
    if (large || vue == Vue.Privees) return
    BarreBas(vue, onVue)
}

@Composable
fun ListeAnnonces(hote: SnackbarHostState) {
    // Hosts the snackbars that annoncer posts on the same SnackbarHostState.
    SnackbarHost(hote, snackbar = ComposableSingletonsApp.snackbar)
}

@Composable
fun ListeBouton(vue: Vue, reorganiser: MutableState<Boolean>, nouveau: MutableState<Boolean>) {
    // Masqué pendant la réorganisation et dans la vue des privées.
    if (!reorganiser.value && vue != Vue.Privees) {
        // Sets the shared flag that Liste reads to compose NouveauMessage.
        BoutonNouveau(onClick = { nouveau.value = true })
    }
}

/** Contenu de l'écran liste : filtre, trie, regroupe et affiche les conversations. */
@Composable
fun ListeContenu(
    vue: Vue,
    anciensDeplies: Boolean,
    focusManager: FocusManager,
    recherche: MutableState<String>,
    groupeAuto: MutableState<GroupeAuto?>,
    filtreOuvert: MutableState<Boolean>,
    chercheOuvert: MutableState<Boolean>,
    chercheFerme: MutableState<Boolean>,
    onSelect: (SectionReglages?) -> Unit,
    onDepliAncien: () -> Unit,
    onActifChange: (Service, String) -> Unit,
    modeSelection: Boolean,
    tri: (Vue) -> Unit,
    filtreMotCle: String?,
    onDeplierGroupe: (String) -> Unit,
    onVoireArchives: (String) -> Unit,
    scope: CoroutineScope,
    onReordonner: () -> Unit,
    snackbarHostState: SnackbarHostState,
    marges: PaddingValues,
) {
    // The query is trimmed and passed through plier, and every field below is compared after the
    // same plier call. A query made only of spaces therefore counts as empty.
    val query = plier(recherche.value.trim())
    val base = when {
        vue == Vue.Archives -> Depot.toutesArchives
        vue == Vue.Privees -> Depot.privees
        // Favourites come from Marques.favoris ids through convMarquee, so a favourite appears
        // even when it is absent from the inbox lists.
        vue == Vue.Favoris -> Marques.favoris.map { convMarquee(it) }
        else -> (if (query.isEmpty()) Depot.inbox else Depot.boite) + epinglesAbsentes()
    }
    // Rank by position in Marques.epingles, with Int.MAX_VALUE for unpinned conversations. The
    // list is read at call time, so the remembered lambda stays current. For example, with pins
    // [b, a] and rows [a, c, b], the ranks are 1, MAX and 0.
    val rangEp = remember { { c: Conv -> Marques.epingles.indexOf(c.id).let { if (it < 0) Int.MAX_VALUE else it } } }
    // Hors recherche, les services cachés ne paraissent que dans leur propre vue et dans les privées.
    val cible = base.filter { conv ->
        val conVue = if (vue == Vue.Favoris) Marques.estFavori(conv.id)
                     else vue !is Vue.DuService || conv.service == vue.service
        (query.isNotEmpty() || vue is Vue.DuService || vue == Vue.Privees || !ServicesCaches.cache(conv.service)) &&
            conVue && Marques.estPrivee(conv.id) == (vue == Vue.Privees) && !Marques.estSpam(conv.id) &&
            (query.isEmpty() || listOf(plier(conv.name), plier(nomAffiche(conv)),
                plier(conv.preview)).any { it.contains(query) } ||
                conv.members.any { plier(it).contains(query) })
    }
    // Masquage des anciennes : seulement dans « Tout », hors recherche et hors
    // bascule « anciens déjà affichés ».
    val stock = Marques.cacherApresJours
    // Hiding applies only to Tout, without a query, while old conversations are folded and
    // cacherApresJours is positive. Each test passes the time, the unread state, the pin flag, the
    // day count and one shared now to tropAncienne.
    val visibles = if (vue == Vue.Tout && query.isEmpty() && !anciensDeplies && stock > 0) {
        val now = System.currentTimeMillis()
        cible.filter { !tropAncienne(it.time, it.unread, Marques.estEpinglee(it.id), stock, now) }
    } else cible
    // Difference between the filtered and the visible lists; for example 40 filtered and 33
    // visible gives 7 for the "older" row.
    val nbCachees = cible.size - visibles.size
    // En favoris l'ordre manuel prime.
    val sorted = if (vue == Vue.Favoris) cible.sortedBy { Marques.favoris.indexOf(it.id) }
        else visibles.sortedBy { rangEp(it) }
    // Nombre d'épinglées en tête (hors favoris).
    var nEpingles = if (vue != Vue.Favoris) sorted.count { rangEp(it) != Int.MAX_VALUE } else 0
    // Regroupement automatique : uniquement sur la vue « Tout », hors recherche.
    val accordsApp = vue == Vue.Tout && query.isEmpty() && RegroupementAuto.unActif
    // Outside the conditions of accordsApp the open group is ignored, but groupeAuto itself keeps
    // its value.
    val filtreGroupe = groupeAuto.value.takeIf { accordsApp }
    // Filtre par groupe : seuls les groupes *actifs* (ce qui s'affiche en tête).
    val notes = if (filtreGroupe != null) {
        // Under a group filter the pinned head is dropped and only rows whose active group equals
        // the filter remain, each wrapped as a Conversation row.
        sorted.drop(nEpingles).filter { RegroupementAuto.groupeActif(it) == filtreGroupe }.map { LigneBoite.Conversation(it) }
    } else if (accordsApp) {
        val now = System.currentTimeMillis()
        val groupeDe = remember { { c: Conv -> RegroupementAuto.groupeActif(c) } }
        // repartir receives the sorted list, the pinned count and one shared time, and returns the
        // rows, which can include grouped Rangee rows.
        repartir(sorted, nEpingles, now, groupeDe)
    } else sorted.map { LigneBoite.Conversation(it) }
    if (filtreGroupe != null) {
        // Pinned rows were dropped for the group filter, so no head count is passed on to the row
        // rendering.
        nEpingles = 0
    }
    // Ids from Marques.head under the same exclusions as the list: private, spam and hidden
    // services. Service.de derives the service from each id.
    val rappels = if (vue == Vue.Tout && query.isEmpty() && filtreGroupe == null) {
        Marques.head.filterNot { Marques.estPrivee(it) || Marques.estSpam(it) || ServicesCaches.cache(
            Service.de(it)
        ) }.map { convMarquee(it) }
    } else emptyList()

    // filtreOuvert receives Liste's reorder state, so this is true while favourites are being
    // reordered. It reaches each row as selectionActive.
    val favorisAvecFiltre = readOuvert(filtreOuvert) && vue == Vue.Favoris
    // Personnes des ponts pour la recherche (Depot.resultatsMeta, lues par personnesPonts).
    LaunchedEffect(query, block = ListeChercherContacts(query, recherche))

    // Both splits are recomputed only when the scaffold padding changes. The column takes the haut
    // part and the list's content padding takes the bas part, without sides.
    val marquesPlies = remember(marges) { MargesPartielles(marges, haut = true, bas = false) }
    val marquesListe = remember(marges) { MargesPartielles(marges, haut = false, bas = true, cotes = false) }
    // Position de défilement mémorisée par vue.
    val scrollListe = remember(vue) { PositionsListes.de(vue) }
    // Clears focus, sets chercheFerme to true, closes the field and empties the text. Liste passes
    // its focus state as chercheFerme, so the next ChampFiltre receives focaliser = true.
    fun replier() {
        focusManager.clearFocus()
        chercheFerme.value = true
        chercheOuvert.value = false
        setRecherche(recherche, "")
    }
    // Remembered per focus manager, so the nested scroll connection keeps a stable close action
    // across recompositions.
    val tirage = remember(focusManager) { ::replier }
    val nestedScroll = tirerPourChercher(
        readOuvert(chercheOuvert),
        recherche.value.isEmpty(),
        remember { { chercheFerme.value = false; chercheOuvert.value = true } },
        tirage
    )

    val colonneModifier = Modifier.Companion
        .fillMaxSize()
        .padding(marquesPlies)
    return Column(
        modifier = colonneModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Champ de recherche, révélé en tirant la liste.
        androidx.compose.animation.AnimatedVisibility(
            visible = readOuvert(chercheOuvert),
            enter = if (P.sec) EnterTransition.None
                    else expandVertically(tween(180)) + fadeIn(tween(180)),
            exit = if (P.sec) ExitTransition.None
                   else shrinkVertically(tween(160)) + fadeOut(tween(160)),
        ) {
            ChampFiltre(recherche.value, readFerme(chercheFerme)) { setRecherche(recherche, it) }
        }

        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .nestedScroll(nestedScroll)
                .ombreHaut(scrollListe)
                .sourceFlou(LocalFlou.current, "liste"),
            state = scrollListe,
            contentPadding = marquesListe,
        ) {
            listeDetails(vue, filtreGroupe, modeSelection, query, notes, sorted, nbCachees,
                base, rappels, onSelect, onDepliAncien, onActifChange,
                chercheOuvert, tri, groupeAuto, filtreMotCle, onDeplierGroupe,
                onVoireArchives, nEpingles, favorisAvecFiltre, scope, snackbarHostState,
                onReordonner, recherche)
        }
    }
}

private fun LazyListScope.listeDetails(
    vue: Vue, auto: GroupeAuto?, masque: Boolean, recherche: String,
    lignes: List<LigneBoite>, visibles: List<Conv>, nbAnciennes: Int,
    convs: List<Conv>, memeGroupe: List<Conv>,
    onReglages: (SectionReglages) -> Unit, onAccueil: () -> Unit,
    onNouveauContact: (Service, String) -> Unit,
    pucesVisibles: MutableState<Boolean>, onPuce: (Vue) -> Unit, groupeAuto: MutableState<GroupeAuto?>,
    choixTete: String?, onTeteSelection: (String) -> Unit, onTeteAction: (String) -> Unit,
    indexOuvert: Int, selectionActive: Boolean, scope: CoroutineScope, snackbar: SnackbarHostState,
    onAnciennes: () -> Unit, texte: MutableState<String>,
) {
    // Items are added in a fixed order: banners, welcome card, service chips, group header or
    // empty text, head, rows, older row, contacts and footer.
    if (bannieresVisibles()) {
        item(key = "bannieres") { Bannieres { onReglages(SectionReglages.COMPTES) } }
    }
    // Carte d'accueil : seulement dans la vue Tout, hors groupe automatique.
    if (vue == Vue.Tout && auto == null && accueilVisible()) {
        item { Accueil(onAccueil, onNouveauContact) }
    }
    // masque receives the wide-window flag and pucesVisibles receives Liste's search-open state.
    // Chips therefore need a narrow window, no query, either the open search or a service view,
    // and more than one connected service.
    if (!masque && recherche.isEmpty() && (pucesVisibles.value || vue is Vue.DuService) &&
        (vue == Vue.Tout || vue is Vue.DuService) && servicesConnectes().size > 1
    ) item("puces") { PucesInbox(vue, onPuce) }
    val vide: String? = when {
        // The item call inside this branch adds the group header as a side effect; the branch
        // value is only the empty-group text or null.
        auto != null -> {
            item("entete-groupe") { entetesGroupeContenu(auto, lignes, groupeAuto) }
            if (lignes.isEmpty()) t("Aucune conversation dans ce groupe") else null
        }
        // When older conversations are hidden the list is not reported as empty, because the
        // "older" row below explains the gap.
        visibles.isEmpty() && nbAnciennes <= 0 -> when {
            recherche.isNotEmpty() -> t("Aucun résultat")
            vue == Vue.Archives && Depot.archivesEnAttente -> t("Chargement des archives…")
            vue == Vue.Archives -> t("Aucune conversation archivée")
            vue == Vue.Privees -> t("Aucune conversation privée : ajoutez-en par le menu d'une conversation.")
            vue == Vue.Favoris && Marques.favoris.isEmpty() ->
                t("Aucun favori : ajoutez-en par un appui long sur une conversation.")
            // Carte d'accueil visible : pas de message en double.
            !accueilVisible() ->
                if (convs.isEmpty()) t(if (Depot.services.any { Depot.etat(it).associe }) "Chargement des conversations…" else "Aucun compte connecté.")
                else t("Aucune conversation")
            else -> null
        }
        else -> null
    }
    if (vide != null) item {
        Text(vide, Modifier.fillMaxWidth().padding(32.dp), color = P.textePale)
    }
    if (memeGroupe.isNotEmpty()) item("head") { Head(memeGroupe, choixTete, onTeteSelection, onTeteAction) }
    itemsIndexed(
        lignes,
        key = { _, l -> when (l) { is LigneBoite.Conversation -> l.conv.id; is LigneBoite.Rangee -> "groupe-auto-" + l.groupe.cle } },
    ) { i, l ->
        ligneBoiteContenu(lignes, i, l, indexOuvert, selectionActive, onTeteSelection, onTeteAction,
            scope, vue, groupeAuto, snackbar, choixTete)
    }
    // Ligne « conversations anciennes » à la fin.
    if (nbAnciennes > 0) {
        item("anciennes") { LigneAnciennes(nbAnciennes, onAnciennes) }
    }
    // Nouvelle conversation : contacts du téléphone et personnes des ponts, hors vue Privées.
    if (recherche.length >= 2 && vue != Vue.Privees) {
        val tel = contactsTelephone(texte.value)
        // Called with false, so people who already have a conversation are dropped and at most 8
        // remain.
        val personnes = personnesPonts(tel, false)
        if (personnes.isEmpty() && tel.isEmpty()) {
            // Au moins un service prêt, rien de trouvé et aucune conversation visible.
            if (Depot.services.any { Depot.pret(it) } && visibles.isEmpty()) {
                item { VueVide("Chargement des contacts…") }
            }
        } else {
            item("personnes") { TeteSection("Personnes") }
            // The "t-" and "p-" prefixes keep phone-contact keys and bridge-person keys from
            // colliding.
            items(tel.size, key = { "t-" + tel[it].cle }, itemContent = { i ->
                ContactItem(tel, texte, i)
                SeparateurManuel()
            })
            items(personnes.size, key = { "p-" + personnes[it].first }, itemContent = { i ->
                PersonneItem(personnes, texte, i)
                SeparateurManuel()
            })
        }
    }
    item { PiedDeListe() }
}

@Composable
private fun LazyItemScope.entetesGroupeContenu(
    auto: GroupeAuto,
    lignes: List<LigneBoite>,
    groupeAuto: MutableState<GroupeAuto?>,
) {
    // Grouped Rangee rows are skipped; only plain conversation rows reach the header.
    val convsGroupe = lignes.mapNotNull { (it as? LigneBoite.Conversation)?.conv }
    // Closing the header clears groupeAuto, which ends the group filter in ListeContenu on the
    // next composition.
    EnteteGroupe(auto, convsGroupe) { groupeAuto.value = null }
}

fun detailPersonne(s: Service, id: String): String = when (s) {
    // For GOOGLE the number comes from Depot.numerosContacts, and the id itself is shown when no
    // number is stored. The when is exhaustive over Service, so a new service needs a line here.
    Service.GOOGLE -> t("Contact") + " · " + (Depot.numerosContacts[id] ?: id)
    Service.INSTAGRAM -> t("Nouvelle conversation Instagram")
    Service.MESSENGER -> t("Nouvelle conversation Messenger")
    Service.WHATSAPP -> t("Nouvelle conversation WhatsApp")
    Service.SIGNAL -> t("Nouvelle conversation Signal")
    Service.X -> t("Nouvelle conversation X")
    Service.TELEGRAM -> t("Nouvelle conversation Telegram")
    Service.BLUESKY -> t("Nouvelle conversation Bluesky")
    Service.DISCORD -> t("Nouvelle conversation Discord")
    Service.REDDIT -> t("Nouvelle conversation Reddit")
    Service.LINKEDIN -> t("Nouvelle conversation LinkedIn")
}

/** Contacts du téléphone qui correspondent à [texte], sans ceux qui ont déjà une conversation SMS. */
internal fun contactsTelephone(texte: String): List<ContactTrouve> {
    // Without the contacts permission, or without an associated GOOGLE service, no phone contacts
    // are offered.
    if (Contacts.permis && Depot.etat(Service.GOOGLE).associe) {
        // Keys of one-to-one, non-private GOOGLE conversations, from both live and archived ones.
        // Blank keys are dropped before the set is built.
        val deja = (Depot.convs + Depot.archives)
            .filter { !it.group && it.service == Service.GOOGLE && !Marques.estPrivee(it.id) }
            .map { Contacts.cleDe(it.number) }
            .filter { it.isNotEmpty() }
            .toSet()
        // A contact is kept only when its cle matches no existing conversation key.
        return Contacts.chercher(texte).filter { !deja.contains(it.cle) }
    }
    return emptyList()
}

/**
 * Personnes à pont des résultats meta, sans celles déjà présentes dans [tel]. À la recherche
 * (avecConvs), tous les ponts ; à l'accueil, sans celles qui ont déjà une conversation, et les
 * 8 premiers seulement.
 */
internal fun personnesPonts(tel: List<ContactTrouve>, avecConvs: Boolean): List<Pair<String, String>> {
    val telCles = tel.map { it.cle }.toSet()
    // Destructures each result into an id and an ignored second value; the id decides every
    // exclusion.
    val resultats = Depot.resultatsMeta.filter { (id, _) ->
        if (!avecConvs && Depot.conv(id) != null) return@filter false
        if (Service.de(id) == Service.GOOGLE) {
            // A GOOGLE id is mapped to its stored number when there is one. For example, an id
            // whose number maps to a phone contact's cle is dropped as a duplicate.
            val adresse = Depot.numerosContacts[id] ?: id
            if (Contacts.cleDe(adresse) in telCles) return@filter false
        }
        true
    }
    // Results keep their Depot.resultatsMeta order, so take(8) keeps the first eight.
    return if (avecConvs) resultats else resultats.take(8)
}

/**
 * Tirer vers le bas en haut de la liste ouvre la recherche ([surOuvrir]) ; quand la recherche
 * est ouverte et vide, glisser vers le haut la ferme ([surFermer]). Les compteurs et le blocage
 * sont remis à zéro à chaque fling.
 */
@Composable
private fun tirerPourChercher(
    estOuverte: Boolean,
    estVide: Boolean,
    surOuvrir: () -> Unit,
    surFermer: () -> Unit,
): NestedScrollConnection {
    val density = LocalDensity.current
    // Opening needs 56 dp of pull and closing needs 24 dp. At density 2 these are 112 px and 48
    // px.
    val seuilOuvrir = with(density) { 56.dp.toPx() }
    val seuilFermer = with(density) { 24.dp.toPx() }
    val haptique = LocalHapticFeedback.current
    // rememberUpdatedState lets the remembered connection read the latest flags and callbacks
    // without being rebuilt at each recomposition.
    val estOuverteDelegate = rememberUpdatedState(estOuverte)
    val estVideDelegate = rememberUpdatedState(estVide)
    val surOuvrirDelegate = rememberUpdatedState(surOuvrir)
    val surFermerDelegate = rememberUpdatedState(surFermer)
    // The connection is rebuilt only when the thresholds or the haptic handler change, which also
    // resets its counters.
    return remember(seuilOuvrir, seuilFermer, haptique) {
        object : NestedScrollConnection {
            var tire = 0f
            var bloque = false // empêche de rouvrir avant le prochain fling
            var descendu = 0f

            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // Programmatic and fling scrolls never open the search; only finger drags count.
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                // consumed.y is zero when the list cannot scroll further, so pulling down here
                // means the list is already at its top.
                if (consumed.y == 0f) {
                    // The && chain short-circuits, so tire grows only while the search is closed
                    // and not blocked. At density 2, two 60 px pulls reach 120 > 112 and open it.
                    if (available.y > 0f && !bloque && !estOuverteDelegate.value &&
                        (tire + available.y).also { tire = it } > seuilOuvrir
                    ) {
                        tire = 0f
                        // Blocking keeps the same drag from triggering again until onPreFling
                        // clears it.
                        bloque = true
                        haptique.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
                        surOuvrirDelegate.value()
                    }
                } else {
                    // Any scroll the list consumed blocks opening, so a drag that scrolls to the
                    // top cannot open the search in the same gesture.
                    bloque = true
                    tire = 0f
                }
                return Offset.Zero
            }

            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                // A negative y is an upward finger drag; it cancels any downward pull in progress.
                if (available.y < 0) {
                    tire = 0f
                    if (estOuverteDelegate.value && estVideDelegate.value &&
                        (descendu - available.y).also { descendu = it } > seuilFermer
                    ) {
                        descendu = 0f
                        surFermerDelegate.value()
                    }
                } else {
                    descendu = 0f
                }
                // Every path returns zero, so the connection only observes and the list still
                // scrolls normally.
                return Offset.Zero
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                // onPreFling marks the end of a drag, so each new gesture starts from zero and
                // unblocked.
                tire = 0f
                descendu = 0f
                bloque = false
                return Velocity.Zero
            }
        }
    }
}

// MARK: - Champ de filtre

/**
 * Barre de recherche/filtre : loupe, saisie et croix d'effacement.
 * [surSurface] choisit le fond champSurface plutôt que champRond.
 */
@Composable
fun ChampFiltre(
    texte: String,
    focaliser: Boolean,
    surSurface: Boolean = false,
    changer: (String) -> Unit,
) {
    val requester = remember { FocusRequester() }
    // Demande le focus une seule fois, à la première composition.
    LaunchedEffect(Unit) {
        if (focaliser) {
            // runCatching absorbs any exception from requestFocus, so a failed request leaves the
            // field unfocused instead of crashing.
            runCatching { requester.requestFocus() }
        }
    }
    val forme = if (surSurface) {
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).champSurface()
    } else {
        // The outer padding comes before the background shape and the inner padding after it,
        // which gives a margin outside the rounded field and space inside it.
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).champRond()
    }
    Row(
        modifier = forme.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, null, modifier = Modifier.size(18.dp), tint = P.textePale)
        Spacer(Modifier.width(8.dp))
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The placeholder sits under the text field in the same Box and shows only while the
            // text is empty.
            if (texte.isEmpty()) {
                Text(t("Rechercher"), color = P.textePale, fontSize = 15.sp)
            }
            BasicTextField(
                value = texte,
                onValueChange = changer,
                singleLine = true,
                textStyle = TextStyle(color = P.texteFort, fontSize = 15.sp, fontFamily = P.police),
                cursorBrush = SolidColor(P.accent),
                modifier = Modifier.fillMaxWidth().focusRequester(requester),
            )
        }
        if (texte.isNotEmpty()) {
            Icon(
                Icons.Filled.Close,
                t("Effacer"),
                modifier = Modifier.size(18.dp).clickable { changer("") },
                tint = P.textePale,
            )
        }
    }
}

/**
 * Google is Google Messages; services without a colour of their own take the accent.
 */
private val Service.couleur: Color
    get() = when (this) {
        // Only these four services have a colour of their own here.
        Service.SIGNAL -> P.signal; Service.WHATSAPP -> P.whatsapp
        Service.MESSENGER -> P.messenger; Service.GOOGLE -> P.gmessages
        else -> P.accent
    }

@Composable
private fun Bannieres(reglages: () -> Unit) {
    Column(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // The close button sets Depot.erreur to null, which removes this banner on the next
        // composition.
        Depot.erreur?.let { err -> Bandeau(P.danger, contenu = {
            Text(err, color = P.texteFort, fontSize = 14.sp, modifier = Modifier.weight(1f)); IconButton(onClick = { Depot.erreur = null }) { Icon(Icons.Default.Close, null) }
        }) }
        Depot.emoji?.let { em -> Bandeau(P.accent, contenu = {
            Text(em, fontSize = 40.sp); Spacer(Modifier.width(12.dp))
            Text(t("Touche cet emoji dans Google Messages sur ton téléphone"), color = P.texteFort, modifier = Modifier.weight(1f))
        }) }
        // Tapping this banner calls reglages, which Bannieres' caller routes to the COMPTES
        // section.
        if (Depot.besoinNip) Bandeau(P.accent, onClick = reglages, contenu = {
            Column(Modifier.weight(1f)) {
                Text(t("Connexion client requise"), color = P.texteFort)
                Text(t("Mode navigateur ignoré · Touche pour associer l'appareil"), color = P.texteFaible, fontSize = 12.sp)
            }
            Icon(Icons.Default.ChevronRight, null, tint = P.texteFaible)
        })
        CarteMiseAJour()
        // Shown only when a server is set. Without one, accueilVisible shows the welcome card
        // instead, so the two never appear together.
        if (Depot.serveur != null && aucunCompte()) Bandeau(P.accent, onClick = reglages, contenu = {
            Column(Modifier.weight(1f)) { Text(t("Aucun compte"), color = P.texteFort); Text(t("Ajoute Signal, WhatsApp, Messenger ou Google Messages"), color = P.texteFaible, fontSize = 12.sp) }
            Icon(Icons.Default.ChevronRight, null, tint = P.texteFaible)
        })
    }
}

@Composable
fun Bandeau(couleur: Color, onClick: (() -> Unit)? = null, contenu: @Composable RowScope.() -> Unit) {
    val base = Modifier.fillMaxWidth().padding(top = 4.dp).carte(14.dp)
    // clickable is applied before the inner padding, so the padding area also responds to taps.
    val mod = (if (onClick != null) base.clickable(onClick = onClick) else base).padding(horizontal = 14.dp, vertical = 10.dp)
    Row(mod, verticalAlignment = Alignment.CenterVertically) {
        // An 8 dp dot in the banner colour leads the row, followed by the caller's content.
        Box(Modifier.size(8.dp).clip(formeRonde).background(couleur)); Spacer(Modifier.width(12.dp)); contenu()
    }
}

// True when no service is associated or still starting up.
internal fun aucunCompte(): Boolean = Depot.services.none { Depot.etat(it).associe || Depot.etat(it) == Etat.DEMARRAGE }

/**
 * Also used by listeDetails to skip empty-list texts that would repeat the welcome card.
 */
private fun accueilVisible(): Boolean = Depot.serveur == null && aucunCompte()

/**
 * Welcome card: shows the title, the language selector and either the client and autonomous
 * choices or the list of services to connect.
 */
@Composable
private fun Accueil(serveur: () -> Unit, connecter: (Service, String) -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(12.dp).carte(18.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(t("Bienvenue dans Dalrilio"), Modifier.weight(1f), color = P.texteFort, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        SelecteurLangue()
        // Depot.accueilAutonome switches between the client and autonomous choice and the service
        // list; the "Retour" button sets it back to false.
        if (!Depot.accueilAutonome) {
            Text(t("Comment utiliser Dalrilio ici ?"), color = P.texte, fontSize = 14.sp)
            Groupe {
                ChoixRangee(Icons.Filled.Home, t("Client"), t("Se brancher à ton serveur Dalrilio, qui garde les sessions. Sur Android, Google Messages ne peut se connecter que de cette façon."), false, badge = t("Recommandé"), chevron = true) {
                    // The client flag is set and any old server error is cleared before serveur()
                    // is called.
                    Depot.choixClient = true; Depot.erreurServeur = null; serveur()
                }
                HorizontalDivider(color = P.filet)
                ChoixRangee(Icons.Filled.Phone, t("Autonome"), t("Ce téléphone se connecte lui-même à tes services (Messenger, Instagram)."), false, chevron = true) {
                    Depot.accueilAutonome = true
                }
            }
        } else {
            Text(t("Connecte un premier service :"), color = P.texte, fontSize = 14.sp)
            Groupe {
                Depot.services.forEachIndexed { i, s ->
                    if (i > 0) HorizontalDivider(color = P.filet)
                    // Services in Service.META are connected with their cle, and every other
                    // service with an empty string.
                    Row(Modifier.fillMaxWidth().clickable { connecter(s, if (s in Service.META) s.cle else "") }.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            painter = painterResource(iconeService(s)),
                            contentDescription = null,
                            modifier = Modifier.size(34.dp).clip(formeLogo(34.dp)),
                        )
                        Spacer(Modifier.width(14.dp))
                        Text(s.titre, Modifier.weight(1f), color = P.texteFort, fontWeight = FontWeight.SemiBold)
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = P.textePale)
                    }
                }
            }
            TextButton(onClick = { Depot.accueilAutonome = false }, shape = formeBouton) { Text(t("Retour")) }
        }
    }
}

// Small state setters, flag and action readers, and the callback that passes a service and its key on.
private fun accueilAppel(onService: (service: Service, cle: String) -> Unit, service: Service) =
    onService(service, service.cle)

/**
 * These setters write into state holders owned by App or Liste; a new value recomposes every
 * reader of that holder.
 */
internal fun setEcrans(target: MutableState<List<Ecran>>, value: List<Ecran>) { target.value = value }

internal fun setVue(target: MutableState<Vue>, value: Vue) { target.value = value }
private fun setRecherche(target: MutableState<String>, value: String) { target.value = value }
internal fun setReglages(target: MutableState<SectionReglages?>, value: SectionReglages?) {
    target.value = value
}
private fun setSaisie(target: MutableState<String>, value: String) { target.value = value }
internal fun setFiltreListe(target: MutableState<String>, value: String) { target.value = value }
internal fun setGroupe(target: MutableState<GroupeAuto>, value: GroupeAuto) { target.value = value }
/**
 * These readers take State, so the MutableState holders from Liste can be passed in directly.
 */
private fun readOuvert(target: State<Boolean>): Boolean = target.value
private fun readFerme(target: State<Boolean>): Boolean = target.value
private fun readActionA(target: State<() -> Unit>): () -> Unit = target.value
private fun readActionB(target: State<() -> Unit>): () -> Unit = target.value

private fun setTitreNouveau(target: MutableState<String>, value: String) { target.value = value }
internal fun setChoix(target: MutableState<String?>, value: String?) {
    target.value = value
}
private fun setCorps(target: MutableState<String>, value: String) { target.value = value }
