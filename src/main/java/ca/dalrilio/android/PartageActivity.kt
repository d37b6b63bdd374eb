/*
 * Handles an incoming share: it starts the bridge service, the store and the contacts, reads the
 * shared text, subject and streams, and shows the share screen, which closes the activity through
 * its callback.
 */
package ca.dalrilio.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import ca.dalrilio.android.ui.EcranPartage
import ca.dalrilio.android.ui.DalrilioTheme

class PartageActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Both bars are transparent, and the dark style draws light icons over them.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
        )
        super.onCreate(savedInstanceState)
        PontService.canaux(this)
        PontService.lancer(this)
        Depot.demarrer(this)
        Contacts.demarrer(this)
        val p = Partage.lire(intent, packageName)
        // ID du raccourci ciblé par le partage direct, ignoré s'il est vide ou
        // désigne une conversation privée.
        val ctx = getIntent().getStringExtra(
            "android.intent.extra.shortcut.ID"
        )?.takeIf { it.isNotEmpty() && !Marques.estPrivee(it) }
        setContent { DalrilioTheme { EcranPartage(p, ctx) { finish() } } }
    }

    override fun onStop() {
        // Écrit aussitôt le cache des conversations.
        CacheConvs.ecrireMaintenant()
        super.onStop()
    }
}
