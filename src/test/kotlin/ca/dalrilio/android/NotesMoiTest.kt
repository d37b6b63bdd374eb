package ca.dalrilio.android

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import ca.dalrilio.android.ui.BoutonAvatarMoi
import ca.dalrilio.android.ui.DalrilioTheme
import ca.dalrilio.android.ui.Head
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * J18 : mon avatar (BoutonAvatarMoi, dans la barre du haut et le rail) ouvre le menu où je publie et
 * efface ma note sur Instagram (pont de remplacement), choisis son audience et la source de mon
 * avatar ; les notes de mes contacts s'affichent au-dessus de leur avatar dans le Head.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NotesMoiTest {
    @get:Rule val regle = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<DalrilioApp>()

    @After fun fin() = Depot.arreter()

    @Test fun jePublieEtEffaceMaNoteEtVoisCellesDeMesContacts() {
        Langue.choisir("fr")
        Hote.installerPonts(app)
        Hote.associer(app, Service.INSTAGRAM, "Alex Moreau")
        // My Instagram picture, in its bridge's data; the avatar stays on my initial until I choose it.
        File(Hote.racine, "stubs/pont/graines/chat.png").copyTo(File(app.filesDir, "dalrilio/instagram/avatar.png"))
        Marques.choisirAvatar("initiale")
        Depot.demarrer(app)
        assertTrue(Hote.attendre { Depot.pret(Service.INSTAGRAM) && Depot.convs.any { Notes.contacts[it.id] != null } })
        val bruno = Depot.convs.first { Notes.contacts[it.id] != null }
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { DalrilioTheme { Column { BoutonAvatarMoi(30.dp); Head(listOf(bruno), null, {}, {}) } } }
        regle.onNodeWithText("En vacances 🌴").assertExists()

        regle.onNodeWithText("A").performClick()
        regle.onNodeWithText("Publier sur : Tout").performScrollTo().performClick()
        regle.onNodeWithText("Amis proches").performScrollTo().performClick()
        regle.onNode(hasSetTextAction()).performTextInput("En route 🚲")
        regle.onNodeWithText("Publier").performClick()
        assertTrue(Hote.attendre { Notes.resultats[Service.INSTAGRAM] == Notes.Resultat(false) })
        assertEquals(1, Notes.miennes[Service.INSTAGRAM]!!.audience)
        regle.onNodeWithText("En route 🚲").assertExists()
        // The pill on my avatar.
        regle.onNodeWithText("🚲").assertExists()

        regle.onNodeWithText("Effacer").performClick()
        assertTrue(Hote.attendre { Notes.actuelle() == null })
        regle.onNodeWithText("Aucune note pour l'instant.").assertExists()

        regle.onNodeWithText("Changer d'avatar").performScrollTo().performClick()
        regle.onNodeWithText("Avatar d'Instagram").performScrollTo().performClick()
        assertEquals("instagram", Marques.avatarSource)
        regle.onNodeWithText("Quoi de neuf ?").assertDoesNotExist()

        Marques.choisirNotesContacts(false)
        regle.onNodeWithText("En vacances 🌴").assertDoesNotExist()
    }
}
