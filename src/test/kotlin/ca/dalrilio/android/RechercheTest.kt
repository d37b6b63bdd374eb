package ca.dalrilio.android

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

/** J8, J9 : la recherche de la liste (Google et Messenger reliés) et le bouton « Nouveau message » (groupe Google). */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RechercheTest {
    @get:Rule val regle = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<DalrilioApp>()

    @After fun fin() { Depot.arreter(); Depot.aOuvrir = null }

    private fun voir(texte: String): Boolean {
        regle.waitForIdle()
        return regle.onAllNodes(hasText(texte, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun demarrer(messenger: Boolean) {
        Hote.installerPonts(app)
        Hote.associer(app, Service.GOOGLE, "alex@example.com")
        if (messenger) Hote.associer(app, Service.MESSENGER, "Alex Moreau")
        ActivityScenario.launch(MainActivity::class.java)
        assertTrue(Hote.attendre { voir("Ana Tremblay") && (!messenger || Depot.pret(Service.MESSENGER)) })
    }

    @Test fun j08_chercherUnNomPuisDemarrerUneConversationAvecUnePersonneDuPont() {
        demarrer(messenger = true)
        regle.onAllNodes(androidx.compose.ui.test.hasContentDescription(t("Rechercher"))).onFirst().performClick()
        val champ = regle.onAllNodes(hasSetTextAction()).onFirst()
        champ.performTextInput("Bruno")
        assertTrue(Hote.attendre { voir("Bruno Gagnon") && !voir("Ana Tremblay") })
        // David Côté has no conversation: Messenger's bridge offers him among the people.
        champ.performTextClearance()
        champ.performTextInput("David")
        assertTrue(Hote.attendre { voir(t("Nouvelle conversation Messenger")) })
        regle.onAllNodes(hasText(t("Nouvelle conversation Messenger"), substring = true)).onFirst().performClick()
        assertTrue(Hote.attendre { Depot.convs.any { it.service == Service.MESSENGER && it.name == "David Côté" } })
        val david = Depot.convs.first { it.service == Service.MESSENGER && it.name == "David Côté" }.id
        // The bridge's answer asks to open it (Depot.aOuvrir), which the app turns into the open thread.
        val fil = { regle.onAllNodes(androidx.compose.ui.test.hasContentDescription(t("Plus"))).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(Hote.attendre { Depot.aOuvrir == david || fil() })
        System.err.println("RechercheTest: aOuvrir=${Depot.aOuvrir} fil=${fil()}")
    }

    @Test fun j09_leBoutonNouveauMessageOuvreLaFeuilleEtUnGroupeSeCree() {
        demarrer(messenger = false)
        regle.onAllNodes(androidx.compose.ui.test.hasContentDescription(t("Nouveau message"))).onFirst().performClick()
        assertTrue(Hote.attendre { voir(t("À :")) })
        // Typing in the sheet's field does not go idle under Robolectric: the choice is made with the
        // sheet's own ChoixNouveau, and creation goes through what its « Créer » bar calls.
        val a = Depot.convs.first { it.name == "Ana Tremblay" }
        val b = Depot.convs.first { it.name == "Bruno Gagnon" }
        val choix = ChoixNouveau(filtre = Service.GOOGLE, sms = Depot.smsActif).basculerGroupe().basculer(a.id, a.name).basculer(b.id, b.name)
        assertTrue(choix.pret)
        Depot.creerGroupe(choix.verrou!!, choix.membres, "Randonnée")
        assertTrue(Hote.attendre {
            Depot.convs.any { it.group && it.name == "Randonnée" && it.members.containsAll(listOf("Ana Tremblay", "Bruno Gagnon")) }
        })
    }
}
