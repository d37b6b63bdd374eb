/*
 * Exercises conversation gestures and actions on a Google bridge with a paired account: archive
 * and undo, pin, mute from the thread menu, spam with STOP, and favourites from a long press. It
 * also checks the automatic Codes group, which is turned on in settings, keeps the latest code for
 * Copy and marks all its conversations read. The last test calls the pure helpers for mute
 * deadlines, mute labels and the STOP rule directly, with no screen. The UI tests share demarrer,
 * which waits up to 20 s for two seeded rows, and Depot is stopped after each test.
 */
package ca.dalrilio.android

import ca.dalrilio.android.Hote.voit
import android.content.ClipboardManager
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.time.LocalDateTime

/** J10, J25 : gestes et actions d'une conversation ; les codes regroupés, copiés, marqués lus. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class GestesTest {
    @get:Rule val regle = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<DalrilioApp>()

    @After fun fin() = Depot.arreter()

    private fun voir(texte: String) = regle.voit(texte)
    /**
     * Clicks the first node with that exact text, so an earlier match on screen wins over a later
     * one.
     */
    private fun toucher(texte: String) = regle.onAllNodes(hasText(texte)).onFirst().performClick()
    /**
     * Finds a Google conversation id by its display name and throws if none matches.
     */
    private fun conv(nom: String) = Depot.convs.first { it.service == Service.GOOGLE && it.name == nom }.id

    private fun demarrer() {
        Hote.installerPonts(app)
        Hote.associer(app, Service.GOOGLE, "alex@example.com")
        ActivityScenario.launch(MainActivity::class.java)
        assertTrue(Hote.attendre { voir("Ana Tremblay") && voir("Bruno Gagnon") })
    }

    @Test fun archiverPuisAnnulerRameneLaLigne() {
        demarrer()
        val bruno = conv("Bruno Gagnon")
        // What the row's left swipe (ARCHIVER by default) calls; swipes don't settle under Robolectric.
        Depot.archiver(bruno, true)
        // The row must leave the screen and the conversation must be in Depot.archives.
        assertTrue(Hote.attendre { Depot.archives.any { it.id == bruno } && !voir("Bruno Gagnon") })
        // The snackbar's undo.
        Depot.archiver(bruno, false)
        // Undoing brings the conversation back into Depot.convs and its row back on screen.
        assertTrue(Hote.attendre { Depot.convs.any { it.id == bruno } && voir("Bruno Gagnon") })
    }

    @Test fun epinglerSourdineEtSpamAvecStop() {
        demarrer()
        val ana = conv("Ana Tremblay")
        // A pinned row leads the list.
        Marques.basculerEpingle(conv("Souper du vendredi"))
        // Lets Compose recompose after the pin, because the bounds below are read without
        // Hote.attendre.
        regle.waitForIdle()
        // A smaller top in root coordinates means higher on screen, so the pinned row sits above
        // the other row.
        assertTrue(regle.onAllNodes(hasText("Souper du vendredi")).onFirst().getBoundsInRoot().top <
            regle.onAllNodes(hasText("Bruno Gagnon")).onFirst().getBoundsInRoot().top)
        // Mute for an hour from the thread's menu: the muted icon shows.
        toucher("Ana Tremblay")
        // The first Plus node opens the thread's menu; the same step reopens it for the spam
        // action.
        regle.onAllNodes(hasContentDescription(t("Plus"))).onFirst().performClick()
        toucher(t("Mettre en sourdine…"))
        toucher(t("Pendant 1 heure"))
        assertTrue("sourdine", Hote.attendre { Marques.enSourdine(ana) })
        assertTrue("icone", Hote.attendre { regle.onAllNodes(hasContentDescription(t("En sourdine"))).fetchSemanticsNodes().isNotEmpty() })
        // Spam with STOP: the bridge gets the STOP and the conversation leaves the inbox.
        regle.onAllNodes(hasContentDescription(t("Plus"))).onFirst().performClick()
        toucher(t("Marquer comme spam"))
        toucher(t("Marquer comme spam et envoyer STOP"))
        // The Google bridge's state file lives in the same dalrilio/google folder where
        // Hote.associer writes compte.json.
        val etat = File(app.filesDir, "dalrilio/google/etat.json")
        assertTrue("spam", Hote.attendre { Marques.estSpam(ana) })
        // Matches the text as it is written in the file, with a space after the colon, so STOP
        // reaching the bridge is seen in its state.
        assertTrue("stop", Hote.attendre { etat.readText().contains("\"text\": \"STOP\"") })
        assertTrue(Hote.attendre { voir("Bruno Gagnon") && !voir("Ana Tremblay") })
    }

    @Test fun appuiLongAjouteAuxFavoris() {
        demarrer()
        // A long press opens the row's actions, and the Favoris filter should then list only the
        // favourite.
        regle.onAllNodes(hasText("Bruno Gagnon")).onFirst().performTouchInput { longClick() }
        toucher(t("Ajouter aux favoris"))
        toucher(t("Favoris"))
        assertTrue(Hote.attendre { voir("Bruno Gagnon") && !voir("Ana Tremblay") })
    }

    @Test fun unCodeRecuVaDansCodesSeCopieEtSeMarqueLu() {
        demarrer()
        // Settings > Conversations: the codes group is turned on.
        regle.onAllNodes(hasContentDescription(t("Réglages"))).onFirst().performClick()
        toucher(t("Conversations"))
        regle.onAllNodes(hasText(t("Codes de vérification"))).onFirst().performScrollTo().performClick()
        // Read right after the click with no wait, so the switch must take effect at once.
        assertTrue(RegroupementAuto.codes)
        // Two Back presses leave Conversations and then Réglages.
        repeat(2) { regle.onAllNodes(hasContentDescription(t("Retour"))).onFirst().performClick() }
        // Two codes from two senders: one Codes row, whose Copy takes the latest code.
        Hote.recevoir(app, Service.GOOGLE, "72345", "Votre code de vérification est 482913")
        assertTrue(Hote.attendre { voir(t("Codes")) && voir(t("Copier")) })
        Hote.recevoir(app, Service.GOOGLE, "72346", "Votre code de vérification est 615204")
        // The second code replaces the first in the single Codes row, so the first sender's number
        // is gone and the newer code shows.
        assertTrue(Hote.attendre { voir("615204") && !voir("72345") })
        toucher(t("Copier"))
        val presse = app.getSystemService(ClipboardManager::class.java)
        // Polled until the clipboard's first item holds the newer code, not the first one.
        assertTrue(Hote.attendre { presse.primaryClip?.getItemAt(0)?.text?.toString() == "615204" })
        val code = conv("72345")
        // Copying alone leaves the code conversation unread.
        assertTrue(Depot.convs.first { it.id == code }.unread)
        toucher(t("Codes"))
        assertTrue(Hote.attendre { voir(t("Tout marquer comme lu")) })
        toucher(t("Tout marquer comme lu"))
        assertTrue(Hote.attendre { !Depot.convs.first { it.id == code }.unread })
    }

    @Test fun dureesDeSourdineEtRegleDuStop() {
        // HEURE gives 1000 + 3 600 000 = 3 601 000, one hour after the start time. TOUJOURS gives
        // 0, the value for no deadline.
        assertEquals(3_601_000L, DureeSourdine.HEURE.echeance(1000))
        assertEquals(0L, DureeSourdine.TOUJOURS.echeance(1000))
        // No deadline (0) is muted until reactivated and outranks any date; an expired one no longer counts.
        val s = mapOf("a" to 0L, "b" to 5000L, "c" to 500L)
        // a has 0 and is active even at 10 000; b ends at 5000, so it is still active at 1000; c
        // ended at 500, so it is not.
        assertTrue(sourdineActive(s, "a", 10_000) && sourdineActive(s, "b", 1000) && !sourdineActive(s, "c", 1000))
        // One deadline of 0 makes the combined deadline 0. Otherwise the running deadline is used,
        // here 5000, since 500 has already passed. With nothing running the result is null.
        assertEquals(0L, echeanceSourdine(s, listOf("a", "b"), 1000))
        assertEquals(5000L, echeanceSourdine(s, listOf("b", "c"), 1000))
        assertNull(echeanceSourdine(s, listOf("c"), 1000))
        // Cleaning at 1000 drops c, whose deadline of 500 has passed.
        assertEquals(setOf("a", "b"), nettoyerSourdine(s, 1000).keys)
        // With an empty first map, b muted at 1000 gets no notification.
        assertFalse(notificationPermiseDans(emptyMap(), s, "b", 1000))
        val maintenant = LocalDateTime.of(2026, 3, 30, 23, 0)
        // Adding 2 h 05 to 23 h crosses midnight, so the French label says tomorrow at 1 h 05.
        // With true, a deadline four days out is written in English with the weekday, and a
        // deadline more than a week out gets the day and month.
        assertEquals("En sourdine jusqu'à demain 1 h 05", libelleSourdineA(maintenant.plusHours(2).plusMinutes(5), maintenant, false))
        assertEquals("Muted until Friday 11:00 PM", libelleSourdineA(maintenant.plusDays(4), maintenant, true))
        assertEquals("En sourdine jusqu'au 1er avr. 23 h 00", libelleSourdineA(LocalDateTime.of(2026, 4, 1, 23, 0), LocalDateTime.of(2026, 3, 20, 8, 0), false))
        // STOP is offered only in a Google 1:1: not in a group, a large conversation or another service.
        assertTrue(stopOffert("12", groupe = false, grand = false))
        assertFalse(stopOffert("12", groupe = true, grand = false))
        assertFalse(stopOffert("12", groupe = false, grand = true))
        // The service prefix marks another service, while a bare numeric id such as "12" counts as
        // a Google conversation here.
        assertFalse(stopOffert(Service.MESSENGER.prefixe + "ana", groupe = false, grand = false))
    }
}
