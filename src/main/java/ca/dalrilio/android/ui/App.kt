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

const val LARGEUR_RAIL = 600 // minimum window width (dp) for the wide layout

/** Root: loads the stored settings, holds the navigation state and lays out
 *  the window content over its background. */
@Composable
fun App(activite: Activity, prive: Boolean = false) {
    val context: Context = activite
    // These loaders run on every recomposition of App, not only the first, because they are not
    // wrapped in remember.
    Taille.charger(context)
    Pastilles.charger(context)
    ServicesCaches.charger(context)
    // The stack always starts with Ecran.Liste, and ecran below takes its last element, so it must
    // never be emptied: last() throws on an empty list.
    val pile = remember { mutableStateOf(listOf<Ecran>(Ecran.Liste)) }
    val vueState = remember { mutableStateOf(if (prive) Vue.Privees else Vue.Tout) }
    val ouverte = remember { mutableStateOf<String?>(null) }
    // An open chat that does not belong to this view (private or not) is closed.
    val horsVue = ouverteDe(ouverte)?.let { Marques.estPrivee(it) != prive } ?: false
    LaunchedEffect(horsVue) {
        if (horsVue) {
            setOuverte(ouverte, null)
        }
    }
    val ecran = pileDe(pile).last()
    // Two panes when the window is wide enough and the setting is on.
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // For example, 599 dp gives the narrow layout and 600 dp the wide one.
    val large = screenWidthDp >= LARGEUR_RAIL
    val deuxVolets = large && Marques.deuxVolets
    val espaceAffiche = remember { mutableStateOf<Any?>(null) }

    // Back is handled while there is a screen to pop, or an open chat outside
    // the two-pane layout.
    val retourActif = pileDe(pile).size > 1 || (ouverteDe(ouverte) != null && !deuxVolets)
    // While disabled, back falls through to the system.
    BackHandler(enabled = retourActif) { retour(deuxVolets, pile, ouverte) }
    LifecycleEventEffect(Lifecycle.Event.ON_START) {
        Contacts.auPremierPlan(activite)
    }

    val anciennesMontrees = remember { mutableStateOf(false) }
    // Outside the Tout view, the old conversations are folded again.
    val vue = vueDe(vueState)
    LaunchedEffect(vue) {
      if (vueDe(vueState) != Vue.Tout) setAnciennesMontrees(anciennesMontrees, false)
    }
    val espaceGroupes = remember { mutableStateOf<String?>(null) }
    // Opens a chat requested from outside (Depot.aOuvrir); a request for a
    // private chat is dropped, and the private view ignores requests.
    val aOuvrir = Depot.aOuvrir
    LaunchedEffect(aOuvrir) {
        // The private view returns without clearing Depot.aOuvrir, so the request stays pending
        // for the other view.
        if (prive) return@LaunchedEffect
        if (aOuvrir != null && Marques.estPrivee(aOuvrir)) {
            Depot.aOuvrir = null
        } else if (aOuvrir != null) {
            // The stack is reset to the list, so the opened chat never sits over a leftover
            // screen.
            setPile(pile, listOf(Ecran.Liste))
            // a large conversation opens in the groups view, within its space
            val conv = Depot.convs.firstOrNull { it.id == aOuvrir && it.large }
            setVue(vueState, if (conv != null) Vue.Groupes else Vue.Tout)
            setEspaceGroupes(espaceGroupes, conv?.let { espaceDe(it, Depot.groupes) })
            setOuverte(ouverte, aOuvrir)
            // Clearing the request changes the effect key to null, so a later request for the same
            // chat starts the effect again.
            Depot.aOuvrir = null
          }
    }
    val contenu: @Composable () -> Unit = { contenuPrincipal(deuxVolets, large, prive, vueState, ouverte, espaceGroupes, pile, espaceAffiche, anciennesMontrees) }
    // Blur state, shared with the content through localFlou.
    val hazeState = rememberHazeState()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
      // Window background, used as the "fond" blur source.
      Box(fondFenetre(sourceFlou(Modifier.fillMaxSize(), hazeState, "fond", 0f)))
      CompositionLocalProvider(localFlou provides hazeState) {
        contenuLocal(large, ecran, prive, deuxVolets, vueState, espaceGroupes, pile, ouverte, espaceAffiche, activite, contenu, screenWidthDp, hazeState)
      }
    }
}
