package ca.dalrilio.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalFocusManager
import ca.dalrilio.android.Depot
import ca.dalrilio.android.GroupeAuto
import ca.dalrilio.android.Service
import ca.dalrilio.android.t

// Écran de la liste : état de la recherche, du filtre, du groupe ouvert et du nouveau
// message, gestion du retour et des effets, puis l'échafaudage avec ses barres, ses
// annonces et son contenu.
@Composable
private fun Liste(
    vue: Vue,
    choisie: String?,
    large: Boolean,
    ouvrir: (String) -> Unit,
    retiree: (String) -> Unit,
    choisirVue: (Vue) -> Unit,
    reglages: (SectionReglages) -> Unit,
    verrouiller: () -> Unit,
    serveur: () -> Unit,
    connecter: (Service, String) -> Unit,
    anciennesMontrees: Boolean,
    montrerAnciennes: () -> Unit,
) {
    // Each state is kept as its MutableState object so the bars and content passed below read and
    // write the same value; the delegated var only serves local reads and writes.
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
        rechercheOuverte = false
        focaliser = false
        filtre = ""
        focus.clearFocus()
    }

    // Le retour ferme la recherche ouverte ou vide le filtre encore saisi.
    val avecRecherche = rechercheOuverte || filtre.isNotEmpty()
    // Of the enabled back handlers, the one composed last takes priority, so an open group closes
    // before the search, and both come before the return to the inbox.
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
        // This also runs on the first composition, so the initial view starts reset and opening
        // directly on the archives loads them.
        reorganiser = false
        groupeOuvert = null
        fermerRecherche()
        // Les archives se chargent à l'ouverture de leur vue.
        if (vue == Vue.Archives) Depot.chargerArchives()
    }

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
    // Dismissing the dialog clears the flag that shows it.
    if (nouveauMessage) NouveauMessage({ nouveauMessage = false }, ouvrir)
}
