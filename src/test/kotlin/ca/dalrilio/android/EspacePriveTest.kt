/*
 * Checks the private space from end to end. Once a code is set and one conversation is made
 * private, that conversation leaves the main inbox. PriveActivity shows it only after the right
 * code is typed, and the space is locked again once the activity is moved back to CREATED. Each
 * check goes through Hote.attendre, which idles the main looper in 50 ms steps for up to 20 s, so
 * changes made through Depot, Marques and Prive reach the screen before it is read.
 */
package ca.dalrilio.android

import ca.dalrilio.android.Hote.voit
import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J15 : une conversation rendue privée quitte la boîte ; PriveActivity l'ouvre sous code, puis se reverrouille. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class EspacePriveTest {
    @get:Rule val regle = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<DalrilioApp>()

    /**
     * Runs after every test, whether it passed or failed, so Depot is stopped before the next test
     * starts.
     */
    @After fun fin() = Depot.arreter()

    private fun voir(texte: String) = regle.voit(texte)

    /**
     * Types one digit per click on the node whose text is that digit. onNodeWithText throws if a
     * digit is not on screen or matches more than one node.
     */
    private fun taper(code: String) = code.forEach { regle.onNodeWithText("$it").performClick() }

    @Test fun uneConversationPriveeSOuvreSousCodeDansLEspacePrive() {
        Hote.installerPonts(app)
        Hote.associer(app, Service.GOOGLE, "alex@example.com")
        // Locks first, so Prive.deverrouille starts false no matter what ran before.
        Prive.verrouiller()
        Prive.poserCode(app, "246810")
        // Setting a code leaves the LanceurPrive component enabled in the package manager.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager
            .getComponentEnabledSetting(ComponentName(app, "ca.dalrilio.android.LanceurPrive")))

        val boite = ActivityScenario.launch(MainActivity::class.java)
        assertTrue(Hote.attendre { voir("Ana Tremblay") })
        // Makes the conversation private through Marques by its Depot id, not through a gesture on
        // screen.
        Marques.rendrePrivee(Depot.boite.first { it.name == "Ana Tremblay" }.id, true)
        // Hote.voit matches substrings, so the name must be gone from every node on screen for
        // this to pass.
        assertTrue(Hote.attendre { !voir("Ana Tremblay") })
        boite.close()

        val prive = ActivityScenario.launch(PriveActivity::class.java)
        assertTrue(Hote.attendre { voir(t("Entre ton code")) })
        taper("135790")
        assertTrue(Hote.attendre { voir(t("Code incorrect")) })
        // A wrong code shows its error and leaves the space locked.
        assertFalse(Prive.deverrouille)
        taper("246810")
        // Only the conversation made private shows in the unlocked space.
        assertTrue(Hote.attendre { Prive.deverrouille && voir("Ana Tremblay") })
        assertFalse(voir("Bruno Gagnon"))

        // Moving to CREATED takes the activity through onPause and onStop, and leaving the
        // foreground must relock the space.
        prive.moveToState(Lifecycle.State.CREATED)
        assertFalse(Prive.deverrouille)
    }
}
