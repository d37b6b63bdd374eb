/*
 * Tests sharing into the app. Two tests launch PartageActivity with an ACTION_SEND text intent and
 * drive its Compose sheet: one picks two conversations, adds a comment and sends, then polls Depot
 * until each conversation holds a confirmed outgoing message; the other checks the message shown
 * for an empty share. A third test calls Partage.lire directly with hand-built intents and the
 * app's package name, covering trimming, joined list text, empty shares and which stream URIs
 * survive.
 */
package ca.dalrilio.android

import ca.dalrilio.android.Hote.voit
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J14 : un partage reçu par PartageActivity part vers deux conversations ; les règles de Partage.lire. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PartageTest {
    @get:Rule val regle = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<DalrilioApp>()

    @After fun fin() = Depot.arreter()

    private fun voir(texte: String) = regle.voit(texte)

    /**
     * A null text leaves out EXTRA_TEXT, which gives the empty share.
     */
    private fun partager(texte: String?) = Intent(app, PartageActivity::class.java)
        .setAction(Intent.ACTION_SEND).setType("text/plain")
        .apply { if (texte != null) putExtra(Intent.EXTRA_TEXT, texte) }

    /**
     * False while the conversation is missing from Depot.boite, so the poll keeps going. True only
     * for a message from me with exactly this text that is no longer local.
     */
    private fun confirme(nom: String, texte: String): Boolean {
        val id = Depot.boite.firstOrNull { it.name == nom }?.id ?: return false
        return Depot.messages[id].orEmpty().any { it.fromMe && it.text == texte && !it.local }
    }

    @Test fun unTextePartageArriveConfirmeDansDeuxConversations() {
        Hote.installerPonts(app)
        Hote.associer(app, Service.GOOGLE, "alex@example.com")
        ActivityScenario.launch<PartageActivity>(partager("https://example.com/article"))
        assertTrue(Hote.attendre { voir("Ana Tremblay") && voir("Bruno Gagnon") })
        // onAllNodes with [0] takes the first match, so a name shown more than once does not fail
        // the lookup.
        regle.onAllNodes(hasText("Ana Tremblay"))[0].performClick()
        regle.onAllNodes(hasText("Bruno Gagnon"))[0].performClick()
        regle.onAllNodes(hasSetTextAction())[0].performTextInput("À lire")
        // The label comes from the translated template with the count 2, so it follows the chosen
        // language.
        regle.onAllNodes(hasText(t("Envoyer à %d conversations").format(2)))[0].performClick()
        // The comment, a newline, then the shared text.
        val envoye = "À lire\nhttps://example.com/article"
        assertTrue(Hote.attendre { confirme("Ana Tremblay", envoye) && confirme("Bruno Gagnon", envoye) })
    }

    @Test fun unPartageVideMontreLeMessageDuFeuillet() {
        Hote.installerPonts(app)
        ActivityScenario.launch<PartageActivity>(partager(null))
        assertTrue(Hote.attendre { voir(t("Rien à partager : écris un message.")) })
    }

    /**
     * p is the app's package. URIs whose authority starts with it count as the app's own.
     */
    @Test fun lireGardeLeTexteEtSeulementLesFluxDAutresApps() {
        val p = "ca.dalrilio.android"
        val autre = Uri.parse("content://com.exemple.photos/1")
        val simple = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "  un lien \n")
            .putExtra(Intent.EXTRA_SUBJECT, " Sujet ").putExtra(Intent.EXTRA_STREAM, autre)
        Partage.lire(simple, p).let {
            assertEquals("un lien", it.texte); assertEquals("Sujet", it.sujet); assertEquals(listOf(autre), it.uris)
        }
        // The list form of EXTRA_TEXT is joined one per line; a subject alone leaves the share empty.
        val liste = Intent(Intent.ACTION_SEND)
            .putCharSequenceArrayListExtra(Intent.EXTRA_TEXT, arrayListOf<CharSequence>(" a", "b "))
        assertEquals("a\nb", Partage.lire(liste, p).texte)
        // A subject with no text or stream, and a null intent, both give an empty share.
        assertTrue(Partage.lire(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, "S"), p).vide)
        assertTrue(Partage.lire(null, p).vide)
        // Several streams: file://, our own authorities and repeats are dropped.
        val flux = arrayListOf(autre, Uri.parse("file:///sdcard/x.jpg"), Uri.parse("content://$p.fichiers/a"),
            Uri.parse("content://$p.autre/b"), autre)
        val multiple = Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, flux)
        assertEquals(listOf(autre), Partage.lire(multiple, p).uris)
        // Without EXTRA_STREAM the ClipData's URIs are read, text-only items skipped.
        val clip = ClipData.newRawUri("", Uri.parse("content://com.exemple.docs/2"))
        clip.addItem(ClipData.Item("texte seul"))
        val parClip = Intent(Intent.ACTION_SEND).apply { clipData = clip }
        assertEquals(listOf(Uri.parse("content://com.exemple.docs/2")), Partage.lire(parClip, p).uris)
    }
}
