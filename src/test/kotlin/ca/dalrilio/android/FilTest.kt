/*
 * Drives one thread of a paired Google bridge through the app. A message dropped into the bridge's
 * entrant folder makes the row unread, and opening the row marks it read. A typing signal shows in
 * the header until the next message arrives. A sent text comes back confirmed, and an image
 * attachment downloads to a file on disk. Each step waits on Hote.attendre for up to 20 s.
 */
package ca.dalrilio.android

import ca.dalrilio.android.Hote.voit
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
 * J7 : une rangée ouvre le fil, qui se marque lu ; « écrit » dans l'en-tête jusqu'au message suivant ;
 * un envoi se confirme ; la pièce se télécharge.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class FilTest {
    @get:Rule val regle = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<DalrilioApp>()

    @After fun fin() = Depot.arreter()

    private fun voir(texte: String) = regle.voit(texte)

    /**
     * Reads Depot.convs again on each call and gives null while the conversation is not listed.
     */
    private fun ana() = Depot.convs.firstOrNull { it.name == "Ana Tremblay" }

    @Test fun leFilSOuvreSeLitEnvoieEtTelecharge() {
        Hote.installerPonts(app)
        Hote.associer(app, Service.GOOGLE, "alex@example.com")
        ActivityScenario.launch(MainActivity::class.java)
        // Waits for Depot.pret as well as the row, so the bridge is running before files are
        // dropped into its folder.
        assertTrue(Hote.attendre { voir("Ana Tremblay") && Depot.pret(Service.GOOGLE) })
        // A new message from Ana makes her conversation unread; opening it marks it read.
        val id = ana()!!.id
        Hote.recevoir(app, Service.GOOGLE, id, "Tu viens ?")
        assertTrue(Hote.attendre { ana()?.unread == true })
        // Requires a click action as well as the name, so the row is picked rather than some other
        // text with the same name.
        regle.onAllNodes(hasText("Ana Tremblay") and hasClickAction()).onFirst().performClick()
        // Depot.ouverte holding the id shows that this is the thread that was opened.
        assertTrue(Hote.attendre { voir("Salut ! Tu es libre samedi ?") && Depot.ouverte == id })
        assertTrue(Hote.attendre { ana()?.unread == false })
        // Ana types: the header says so until her next message.
        Hote.ecrit(app, Service.GOOGLE, id)
        assertTrue(Hote.attendre { voir(t("écrit")) })
        Hote.recevoir(app, Service.GOOGLE, id, "J'arrive")
        assertTrue(Hote.attendre { voir("J'arrive") && !voir(t("écrit")) })

        regle.onNode(hasSetTextAction()).performTextInput("À samedi !")
        regle.onNode(hasContentDescription(t("Envoyer"))).performClick()
        // A confirmed send is the same text with a non-empty tmpId and local set to false.
        assertTrue(Hote.attendre {
            Depot.messages[id].orEmpty().any { it.text == "À samedi !" && it.tmpId.isNotEmpty() && !it.local }
        })

        // Takes the first image attachment among the thread's messages; first throws if there is
        // none.
        val image = Depot.messages[id].orEmpty().flatMap { it.attachments }.first { it.estImage }
        Depot.telecharger(image)
        // Passes once Depot.medias maps the media id to a path that exists as a regular file.
        assertTrue(Hote.attendre { Depot.medias[image.mediaId]?.let { File(it).isFile } == true })
    }
}
