package ca.dalrilio.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.Marques
import ca.dalrilio.android.t
import kotlinx.coroutines.launch

@Composable
fun Liste(
    titre: String, vue: Vue, barreDeMenu: (() -> Unit)?, modeEdition: Boolean,
    onNouvelleRecette: (String?) -> Unit,
) {
    val gestionnaire = LocalFocusManager.current
    // These coroutines are cancelled when Liste leaves the composition, which drops any snackbar
    // still waiting for a result.
    val portee = rememberCoroutineScope()
    val barreMessages = remember { SnackbarHostState() }
    var reorganiser by remember { mutableStateOf(false) }
    var recherche by remember { mutableStateOf("") }
    var rechercheActive by remember { mutableStateOf(false) }   // la loupe ouvre la recherche
    var champVise by remember { mutableStateOf(false) }

    // Ferme la recherche : rend le focus si elle était ouverte, replie le champ et vide le texte.
    fun fermerRecherche() {
        // The field holds focus only while search is open, so focus is released only then.
        if (rechercheActive) gestionnaire.clearFocus()
        rechercheActive = false
        champVise = false
        recherche = ""
    }

    // Remplace l'annonce en cours ; « Annuler » n'est proposé que si une action d'annulation est fournie.
    fun annoncer(message: String, annuler: (() -> Unit)?) {
        portee.launch {
            // Dismiss the current snackbar first, because showSnackbar waits until the one on
            // screen is gone, so a new message would otherwise queue behind it.
            barreMessages.currentSnackbarData?.dismiss()
            val resultat = barreMessages.showSnackbar(message, if (annuler != null) t("Annuler") else null,
                duration = SnackbarDuration.Short)
            // The undo runs only when the user taps the action; a timeout or swipe leaves the
            // change in place.
            if (resultat == SnackbarResult.ActionPerformed) annuler?.invoke()
        }
    }

    BarreHaut(
        titre = {
            Text(titre, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        },
        actions = {
            IconButton(onClick = {
                if (rechercheActive) fermerRecherche()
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
            if (barreDeMenu != null) {
                IconButton(onClick = barreDeMenu) { Icon(Icones.tiroir, t("Menu")) }
            } else if (!modeEdition) {
                IconButton(onClick = { onNouvelleRecette(null) }) { Icon(Icons.Filled.Add, t("Nouvelle recette")) }
            }
        },
        couleurs = barreCouleurs(),
    )
}

@Composable
private fun listeBasBarre(modeEdition: Boolean, vue: Vue, onVue: (Vue) -> Unit) {
    // No bottom bar appears in edit mode or in the private view.
    if (modeEdition || vue == Vue.Privees) return
    BarreBas(vue, onVue)
}

@Composable
private fun listeSnackbar(hote: SnackbarHostState) {
    SnackbarHost(hote) { data -> Snackbar(data) }
}

@Composable
private fun listeNouveau(reorganiser: Boolean, vue: Vue, onNouveau: (Boolean) -> Unit) {
    // Masqué pendant la réorganisation et dans la vue des privées.
    if (!reorganiser && vue != Vue.Privees) {
        BoutonNouveau(onClick = { onNouveau(true) })
    }
}
