/*
 * Drives the settings screens from the top bar and checks each change twice: in the settings
 * objects and in the inbox. Before the app starts, the Google bridge stub is run once by hand so
 * it writes its state file, and one conversation in that file is made ten days older. The activity
 * is then launched. The test walks Apparence, Conversations, the archive row and the service
 * reordering, going back with « Retour » between sections.
 */
package ca.dalrilio.android

import ca.dalrilio.android.Hote.voit
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ca.dalrilio.android.ui.Apparence
import ca.dalrilio.android.ui.ServicesCaches
import ca.dalrilio.android.ui.Theme
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** J24 : les réglages, depuis la barre du haut ; chaque section changée se voit dans l'app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ReglagesTest {
    @get:Rule val regle = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<DalrilioApp>()

    @After fun fin() = Depot.arreter()

    private fun voir(texte: String) = regle.voit(texte)

    private fun toucher(texte: String) {
        // The label is the assert message, so a timeout names the text that never appeared.
        assertTrue(texte, Hote.attendre { voir(texte) })
        regle.onAllNodes(hasText(texte))[0].performClick()
    }

    private fun retour() = regle.onAllNodes(hasContentDescription(t("Retour")))[0].performClick()

    /** Le pont Google sème ses conversations, puis celle d'Ana est vieillie de 10 jours. */
    private fun semerAvecAnaAncienne() {
        val data = File(app.filesDir, "dalrilio").apply { mkdirs() }
        // Runs the stub bridge directly, with its service and data folder passed through the
        // environment, so it writes google/etat.json under the app's files folder.
        val p = ProcessBuilder("python3", File(Hote.racine, "stubs/pont/pont.py").path)
            .apply { environment()["DALRILIO_SERVICE"] = "google"; environment()["DALRILIO_DATA"] = data.path }
            .redirectErrorStream(true).start()
        // Sends a single quit command and closes stdin, so the bridge stops on its own after
        // seeding.
        p.outputStream.use { it.write("{\"cmd\":\"quit\"}\n".toByteArray()) }
        // The output is merged with stderr and drained before waitFor, so the child cannot block
        // on a full pipe.
        p.inputStream.readBytes(); p.waitFor()
        val f = File(data, "google/etat.json")
        val e = JSONObject(f.readText())
        val convs = e.getJSONObject("convs")
        convs.keys().forEach { k ->
            val c = convs.getJSONObject(k)
            // 10 × 24 × 3600 × 1000 = 864,000,000 ms is taken off the stored time.
            if (c.getString("name") == "Ana Tremblay") c.put("time", c.getLong("time") - 10L * 24 * 3600 * 1000)
        }
        f.writeText(e.toString())
    }

    @Test fun lesSectionsChangeesSeVoient() {
        Hote.installerPonts(app)
        // Seeding comes before associer and the launch, so the edited file is on disk before the
        // app's own bridge starts.
        semerAvecAnaAncienne()
        Hote.associer(app, Service.GOOGLE, "alex@example.com")
        ActivityScenario.launch(MainActivity::class.java)
        assertTrue(Hote.attendre { voir("Ana Tremblay") && voir("Bruno Gagnon") })

        regle.onAllNodes(hasContentDescription(t("Réglages")))[0].performClick()
        // Apparence : le thème EGA est pris et décrit.
        toucher(t("Apparence"))
        toucher("EGA")
        assertTrue(Hote.attendre { voir(t("Seize couleurs et police IBM, comme un PC de 1984.")) })
        assertEquals(Theme.EGA, Apparence.theme)
        retour()
        // Deux volets : coupé, la section dit que la conversation s'ouvre en plein écran.
        toucher(t("Conversations"))
        toucher(t("Affichage en deux volets sur grand écran"))
        assertTrue(Hote.attendre { voir(t("La liste, puis la conversation en plein écran, comme sur un téléphone plié.")) })
        assertFalse(Marques.deuxVolets)
        retour()
        // Archives : cacher après 7 jours.
        // (la rangée par son détail : le rail porte aussi « Archives »)
        toucher(t("Garder les conversations archivées hors de la boîte de réception"))
        toucher("7 " + t("jours"))
        assertEquals(7, Marques.cacherApresJours)
        retour(); retour()
        // La boîte cache Ana (10 jours) et le dit ; Bruno reste.
        assertTrue(Hote.attendre { voir(t("1 conversation plus ancienne cachée")) })
        assertFalse(voir("Ana Tremblay"))
        assertTrue(voir("Bruno Gagnon"))

        // Services : Google décoché, ses conversations quittent la boîte.
        regle.onAllNodes(hasContentDescription(t("Réglages")))[0].performClick()
        toucher(t("Réorganiser"))
        assertTrue(Hote.attendre { voir(Service.GOOGLE.titre) })
        // The switch is picked by Google's index in Depot.services, so this relies on the screen
        // listing one toggleable per service, in that order.
        regle.onAllNodes(isToggleable())[Depot.services.indexOf(Service.GOOGLE)].performClick()
        assertTrue(ServicesCaches.cache(Service.GOOGLE))
        retour(); retour()
        assertTrue(Hote.attendre { !voir("Bruno Gagnon") })
    }
}
