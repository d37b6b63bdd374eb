package ca.dalrilio.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import ca.dalrilio.android.ui.EcranPrive
import ca.dalrilio.android.ui.DalrilioTheme

/** Dalrilio - le mode privé en plein écran.

 Protégé par FLAG_SECURE. Tout l'état est tenu par Prive (verrouillage,
 minuterie) : cette activité ne fait qu'afficher. */
class PriveActivity : ComponentActivity() {

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        // This is called before super.onCreate, with transparent dark styles for both the status
        // bar and the navigation bar.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        // FLAG_SECURE is added before setContent, so the first frame drawn is already protected.
        super.onCreate(savedInstanceState)
        // FLAG_SECURE : aperçu Récents noir, capture d'écran bloquée.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)

        // Canal + service de pont : l'écoute tient en arrière-plan.
        PontService.canaux(this)
        PontService.lancer(this)

        Depot.demarrer(this)

        setContent {
            DalrilioTheme {
                EcranPrive(this)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // This is set in onStart and cleared in onStop, so it tracks whether the activity is
        // visible, not whether it is resumed.
        Depot.visible = true
    }

    /** Tout geste de l'utilisateur est signalé au mode privé. */
    override fun onUserInteraction() {
        super.onUserInteraction()
        Prive.toucher()
    }

    override fun onStop() {
        Depot.visible = false
        // Private mode is locked every time the activity stops.
        Prive.verrouiller()
        // Les conversations en cache sont écrites tout de suite, avant que
        // l'activité ne passe en arrière-plan.
        CacheConvs.ecrireMaintenant()
        super.onStop()
    }
}
