/*
 * Sets up this activity's window, starts the bridge service and the store, asks for notification
 * permission on Android 13 and later, then shows the Compose UI. A conversation id passed in the
 * "conv" extra, at launch or in a later intent, is handed to Depot.aOuvrir. Start and stop flip
 * Depot.visible, and stopping also writes the conversation cache at once.
 */
package ca.dalrilio.android

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import ca.dalrilio.android.ui.App
import ca.dalrilio.android.ui.DalrilioTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        PontService.canaux(this)
        PontService.lancer(this)
        Depot.demarrer(this)

        // Android 13 : demande la permission des notifications.
        if (Build.VERSION.SDK_INT >= 33) {
            demandeNotifs.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        lireIntent(intent)
        MiseAJour.auDemarrage(this)
        setContent { DalrilioTheme { App(this) } }
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as
     * registerForActivityResult requires; the result is ignored.
     */
    private val demandeNotifs =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* accordée ou non */ }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        lireIntent(intent)
    }

    private fun lireIntent(intent: Intent?) {
        // An intent without the extra leaves any earlier pending aOuvrir untouched.
        intent?.getStringExtra(EXTRA_CONV)?.let { Depot.aOuvrir = it }
    }

    override fun onStart() {
        super.onStart()
        Depot.visible = true
    }

    override fun onStop() {
        Depot.visible = false
        CacheConvs.ecrireMaintenant()
        super.onStop()
    }

    companion object { const val EXTRA_CONV = "conv" }
}
