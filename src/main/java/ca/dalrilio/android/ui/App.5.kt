package ca.dalrilio.android.ui

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.nestedscroll.nestedScroll
import ca.dalrilio.android.Conv
import ca.dalrilio.android.Depot
import ca.dalrilio.android.GroupeAuto
import ca.dalrilio.android.LigneBoite
import ca.dalrilio.android.Marques
import ca.dalrilio.android.RegroupementAuto
import ca.dalrilio.android.Service
import ca.dalrilio.android.nomAffiche
import ca.dalrilio.android.plier
import ca.dalrilio.android.repartir
import ca.dalrilio.android.tropAncienne
import kotlinx.coroutines.CoroutineScope

/** Contenu de l'écran liste : filtre, trie, regroupe et affiche les conversations. */
@Composable
fun listeContenu(
    vue: Vue,
    anciensDeplies: Boolean,
    focusManager: FocusManager,
    recherche: MutableState<String>,
    groupeAuto: MutableState<GroupeAuto?>,
    filtreOuvert: MutableState<Boolean>,
    chercheOuvert: MutableState<Boolean>,
    chercheFerme: MutableState<Boolean>,
    onSelect: (Conv) -> Unit,
    onDepliAncien: () -> Unit,
    onActifChange: (String, Boolean) -> Unit,
    modeSelection: Boolean,
    tri: (Conv) -> Unit,
    filtreMotCle: String,
    onDeplierGroupe: (String) -> Unit,
    onVoireArchives: (String) -> Unit,
    scope: CoroutineScope,
    onReordonner: () -> Unit,
    snackbarHostState: SnackbarHostState,
    marges: PaddingValues,
) {
    // An empty query means no search. Names, preview and members go through the same plier, so
    // both sides are compared in one form.
    val query = plier(listeRecherche(recherche).trim())
    // Without a search only the inbox is used. A search looks through the wider boite. Absent
    // pinned conversations are appended in either case.
    val base = when {
        vue == Vue.Archives -> Depot.toutesArchives
        vue == Vue.Privees -> Depot.privees
        vue == Vue.Favoris -> Marques.favoris.map { convMarquee(it) }
        else -> (if (query.isEmpty()) Depot.inbox else Depot.boite) + epinglesAbsentes()
    }
    // Pinned conversations rank by their index in epingles; all others get Int.MAX_VALUE. Since
    // sortedBy is stable, pinned ones lead and the rest keep their base order. Example: epingles =
    // [b, a] gives b→0, a→1, c→MAX, so the order is b, a, c.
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
    // A stock of zero or below turns hiding off. Pinned or unread state is passed to tropAncienne
    // along with the age.
    val visibles = if (vue == Vue.Tout && query.isEmpty() && !anciensDeplies && stock > 0) {
        val now = System.currentTimeMillis()
        cible.filter { !tropAncienne(it.time, it.unread, Marques.estEpinglee(it.id), stock, now) }
    } else cible
    // This is always zero outside the « Tout » case without search, because visibles is then the
    // same list as cible.
    val nbCachees = cible.size - visibles.size
    // En favoris l'ordre manuel prime.
    val sorted = if (vue == Vue.Favoris) cible.sortedBy { Marques.favoris.indexOf(it.id) }
        else visibles.sortedBy { rangEp(it) }
    // Nombre d'épinglées en tête (hors favoris).
    var nEpingles = if (vue != Vue.Favoris) sorted.count { rangEp(it) != Int.MAX_VALUE } else 0
    // Regroupement automatique : uniquement sur la vue « Tout », hors recherche.
    val accordsApp = vue == Vue.Tout && query.isEmpty() && RegroupementAuto.unActif
    val filtreGroupe = listeGroupe(groupeAuto).takeIf { accordsApp }
    // Filtre par groupe : seuls les groupes *actifs* (ce qui s'affiche en tête).
    val notes = if (filtreGroupe != null) {
        // The pinned rows are the first nEpingles entries of sorted, so drop removes exactly them
        // before filtering by group.
        sorted.drop(nEpingles).filter { RegroupementAuto.groupeActif(it) == filtreGroupe }.map { LigneBoite.Conversation(it) }
    } else if (accordsApp) {
        val now = System.currentTimeMillis()
        val groupeDe = remember { { c: Conv -> RegroupementAuto.groupeActif(c) } }
        repartir(sorted, nEpingles, now, groupeDe)
    } else sorted.map { LigneBoite.Conversation(it) }
    // In group filter mode the pinned rows were dropped from notes, so no pinned header count may
    // remain.
    if (filtreGroupe != null) {
        nEpingles = 0
    }
    // Reminders show only in « Tout », with no search and no group filter, and they skip private,
    // spam and hidden-service entries.
    val rappels = if (vue == Vue.Tout && query.isEmpty() && filtreGroupe == null) {
        Marques.head.filterNot { Marques.estPrivee(it) || Marques.estSpam(it) || ServicesCaches.cache(
            Service.de(it)
        ) }.map { convMarquee(it) }
    } else emptyList()

    val favorisAvecFiltre = listeFlag1(filtreOuvert) && vue == Vue.Favoris
    // This is keyed on the folded, trimmed query. When the stored text differs, it is replaced by
    // that form.
    LaunchedEffect(query) { if (recherche.value != query) setListeRecherche(recherche, query) }

    // The column takes the top inset. The bottom one goes into the list's contentPadding, so the
    // last rows can scroll clear of it.
    val marquesPlies = remember(marges) { MargesPartielles(marges, haut = true, bas = false) }
    val marquesListe = remember(marges) { MargesPartielles(marges, haut = false, bas = true, cotes = false) }
    // Position de défilement mémorisée par vue.
    val scrollListe = remember(vue) { PositionsListes.de(vue) }
    fun replier() {
        focusManager.clearFocus()
        setListeFlag14(chercheFerme, true)
        setListeFlag11(chercheOuvert, false)
        setListeRecherche(recherche, "")
    }
    val tirage = remember(focusManager) { ::replier }
    val nestedScroll = tirerPourChercher(
        listeFlag10(chercheOuvert),
        listeRecherche(recherche).isEmpty(),
        remember { { setListeFlag14(chercheFerme, false); setListeFlag11(chercheOuvert, true) } },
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
            visible = listeFlag10(chercheOuvert),
            enter = if (P.sec) EnterTransition.None
                    else expandVertically(tween(180)) + fadeIn(tween(180)),
            exit = if (P.sec) ExitTransition.None
                   else shrinkVertically(tween(160)) + fadeOut(tween(160)),
        ) {
            ChampFiltre(listeRecherche(recherche), listeFlag13(chercheFerme)) { setListeRecherche(recherche, it) }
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
