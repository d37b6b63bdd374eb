/*
 * Drives MainActivity under Robolectric on a fixed phone-sized screen, with a Compose rule that
 * only observes whatever activity ActivityScenario launches. Each test installs the bridges
 * through Hote and links any account it needs. It then launches the activity and polls with
 * Hote.attendre until the expected text shows, because the screen fills in after launch. The tests
 * read Depot directly, and it is stopped after every test.
 */
package ca.dalrilio.android

import android.webkit.CookieManager
import ca.dalrilio.android.Hote.voit
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * J1, J5, J6 : MainActivity montre la boîte, l'accueil sans compte, et relie un compte ; le NIP de
 * l'historique de Messenger, demandé par son pont, refusé s'il est faux.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppTest {
    /**
     * An empty rule starts no activity of its own, so each test must launch MainActivity before it
     * queries nodes.
     */
    @get:Rule val regle = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<DalrilioApp>()

    /**
     * JUnit runs this after every test, including one that fails.
     */
    @After fun fin() = Depot.arreter()

    private fun voir(texte: String) = regle.voit(texte)

    @Test fun laBoiteMontreLesConversationsEtChangeDeVue() {
        Hote.installerPonts(app)
        Hote.associer(app, Service.GOOGLE, "alex@example.com")
        ActivityScenario.launch(MainActivity::class.java)
        assertTrue(Hote.attendre { voir("Ana Tremblay") })
        // The archived conversation shows only in the Archives view.
        assertTrue(!voir("Chloé Roy"))
        // The view change is checked by the archived conversation becoming visible, not by any tab
        // state.
        regle.onNodeWithText(t("Archives")).performClick()
        assertTrue(Hote.attendre { voir("Chloé Roy") })
    }

    @Test fun sansCompteLAccueilMeneAUnEcranDeConnexion() {
        Hote.installerPonts(app)
        ActivityScenario.launch(MainActivity::class.java)
        assertTrue(Hote.attendre { voir(t("Bienvenue dans Dalrilio")) })
        regle.onNodeWithText(t("Autonome")).performClick()
        regle.onNodeWithText("Instagram").performClick()
        assertTrue(Hote.attendre { voir(t("Connexion à Instagram")) })
        // The sign-in page sets the session cookies that Connexion's poll looks for.
        for (c in listOf("sessionid=s1", "csrftoken=c1", "ds_user_id=42"))
            CookieManager.getInstance().setCookie("https://www.instagram.com/", c)
        // Success is read from Depot rather than from the screen: the account counts as ready once
        // these cookies are seen.
        assertTrue(Hote.attendre { Depot.pret(Service.INSTAGRAM) })
    }

    @Test fun leNipDeMessengerEstDemandeEtVerifie() {
        Hote.installerPonts(app)
        Hote.associer(app, Service.MESSENGER, "Alex Moreau")
        // Written before launch so that the expected NIP, 123456, is on disk when the bridge
        // checks what the user types.
        File(app.filesDir, "dalrilio/messenger/nip.txt").writeText("123456")
        ActivityScenario.launch(MainActivity::class.java)
        assertTrue(Hote.attendre { voir(t("Connexion client requise")) })
        regle.onNodeWithText(t("Connexion client requise")).performClick()
        regle.onNode(hasSetTextAction()).performTextInput("000000")
        regle.onNodeWithText(t("Restaurer")).performClick()
        assertTrue(Hote.attendre { voir("NIP invalide") })
        // Replacement, not input: the field still holds 000000, and performTextInput would append
        // to it, giving 000000123456.
        regle.onNode(hasSetTextAction()).performTextReplacement("123456")
        regle.onNodeWithText(t("Restaurer")).performClick()
        // A correct NIP shows as the encrypted-history prompt going away.
        assertTrue(Hote.attendre { !voir(t("Historique chiffré de Messenger")) })
    }
}
