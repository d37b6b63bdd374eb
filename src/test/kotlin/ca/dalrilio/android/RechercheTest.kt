package ca.dalrilio.android

import ca.dalrilio.android.Hote.voit
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J8, J9 : la recherche de la liste (Google et Messenger reliés) et le bouton « Nouveau message » (groupe Messenger). */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RechercheTest {
    @get:Rule val regle = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<DalrilioApp>()

    @After fun fin() = Depot.arreter()

    private fun voir(texte: String) = regle.voit(texte)

    private fun demarrer(messenger: Boolean) {
        Hote.installerPonts(app)
        Hote.associer(app, Service.GOOGLE, "alex@example.com")
        if (messenger) Hote.associer(app, Service.MESSENGER, "Alex Moreau")
        ActivityScenario.launch(MainActivity::class.java)
        assertTrue(Hote.attendre { voir("Ana Tremblay") && (!messenger || Depot.pret(Service.MESSENGER)) })
    }

    @Test fun j08_chercherUnNomPuisDemarrerUneConversationAvecUnePersonneDuPont() {
        demarrer(messenger = true)
        regle.onAllNodes(hasContentDescription(t("Rechercher"))).onFirst().performClick()
        val champ = regle.onAllNodes(hasSetTextAction()).onFirst()
        champ.performTextInput("Bruno")
        assertTrue(Hote.attendre { voir("Bruno Gagnon") && !voir("Ana Tremblay") })
        // David Côté has no conversation: Messenger's bridge offers him among the people.
        champ.performTextClearance()
        champ.performTextInput("David")
        assertTrue(Hote.attendre { voir(t("Nouvelle conversation Messenger")) })
        regle.onAllNodes(hasText(t("Nouvelle conversation Messenger"), substring = true)).onFirst().performClick()
        assertTrue(Hote.attendre { Depot.convs.any { it.service == Service.MESSENGER && it.name == "David Côté" } })
        // The bridge's answer asks to open it (Depot.aOuvrir): the app opens its thread (Messenger's call button).
        assertTrue(Hote.attendre { regle.waitForIdle(); Depot.aOuvrir == null &&
            regle.onAllNodes(hasContentDescription(t("Appel dans") + " " + Service.MESSENGER.court)).fetchSemanticsNodes().isNotEmpty() })
    }

    @Test fun j09_leBoutonNouveauMessageOuvreLaFeuilleEtUnGroupeSeCree() {
        demarrer(messenger = true)
        regle.onAllNodes(hasContentDescription(t("Nouveau message"))).onFirst().performClick()
        assertTrue(Hote.attendre { voir(t("À :")) })
        // Typing into a text field in a dialog window never goes idle under Robolectric: the picks are
        // made with the sheet's own ChoixNouveau, and creation goes through what its « Créer » bar calls.
        val a = Depot.convs.first { it.service == Service.MESSENGER && it.name == "Ana Tremblay" }
        val b = Depot.convs.first { it.service == Service.MESSENGER && it.name == "Bruno Gagnon" }
        val choix = ChoixNouveau(filtre = Service.MESSENGER, sms = Depot.smsActif).basculerGroupe().basculer(a.id, a.name).basculer(b.id, b.name)
        assertTrue(choix.pret)
        Depot.creerGroupe(choix.verrou!!, choix.membres, "Randonnée")
        assertTrue(Hote.attendre {
            Depot.convs.any { it.group && it.service == Service.MESSENGER && it.name == "Randonnée" && it.members.containsAll(listOf("Ana Tremblay", "Bruno Gagnon")) }
        })
    }
}
