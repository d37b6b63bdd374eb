/*
 * Tests notifications in two ways. The first test creates PontService with the bridges installed
 * and a Google account linked, injects incoming messages through Hote.recevoir, and reads each
 * posted notification through Robolectric's NotificationManager shadow. It then fires the
 * notification's mark-read, reply and tap PendingIntents, and checks Depot, the bridge's saved
 * state and the started activity. The second test calls NotifAuto.equiper directly on a bare
 * builder to check the car actions for a normal, a read-only and a large conversation. Depot is
 * shared global state, so it is stopped after each test.
 */
package ca.dalrilio.android

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** J12 : une notification par message reçu, avec réponse et « lu » ; la toucher ouvre la conversation. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app = ApplicationProvider.getApplicationContext<DalrilioApp>()
    /**
     * A getter, so the shadow is fetched again on every access.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After fun fin() = Depot.arreter()

    /**
     * The !! fails the test when the notification carries no MessagingStyle.
     */
    private fun style(n: Notification) = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)!!

    @Test fun unMessageRecuNotifieRepondEtMarqueLuPuisOuvreLaConversation() {
        Hote.installerPonts(app)
        Hote.associer(app, Service.GOOGLE, "alex@example.com")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildService(PontService::class.java).create()
        assertTrue(Hote.attendre { Depot.pret(Service.GOOGLE) && Depot.convs.any { it.name == "Ana Tremblay" } })
        val ana = Depot.convs.first { it.name == "Ana Tremblay" }
        // One id per conversation: the second message and the reply update the same notification,
        // looked up again under this id.
        val id = PontService.idNotification(ana.id)

        // An incoming message posts a MessagingStyle notification.
        Hote.recevoir(app, Service.GOOGLE, ana.id, "Tu viens ce soir ?")
        assertTrue(Hote.attendre { nm.getNotification(id) != null })
        var n = nm.getNotification(id)
        assertEquals(PontService.CANAL_MESSAGES, n.channelId)
        assertEquals("Tu viens ce soir ?", style(n).messages.last().text.toString())
        assertEquals("Ana Tremblay", style(n).messages.last().person!!.name.toString())

        // Mark read (an invisible action) reaches Depot.marquerLu, then the bridge.
        val lu = NotificationCompat.getInvisibleActions(n).single()
        assertEquals(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ, lu.semanticAction)
        // The wait that follows needs both effects: the conversation no longer unread and the
        // notification cancelled.
        lu.actionIntent!!.send()
        assertTrue(Hote.attendre { Depot.conv(ana.id)?.unread == false && nm.getNotification(id) == null })
        // The bridge's saved state. Reading it shows marquerLu went past Depot to the bridge.
        val etat = File(app.filesDir, "dalrilio/google/etat.json")
        assertTrue(Hote.attendre {
            // optBoolean gives false when the key is absent, so a state with no unread flag also
            // passes.
            !JSONObject(etat.readText()).getJSONObject("convs").getJSONObject(ana.id).optBoolean("unread")
        })

        // The reply action, filled in as the system does, sends through Depot.envoyer.
        Hote.recevoir(app, Service.GOOGLE, ana.id, "Je t'attends")
        assertTrue(Hote.attendre { nm.getNotification(id) != null })
        n = nm.getNotification(id)
        val repondre = n.actions.single { it.semanticAction == Notification.Action.SEMANTIC_ACTION_REPLY }
        val entree = repondre.remoteInputs.single()
        assertEquals(NotifAuto.CLE_REPONSE, entree.resultKey)
        val saisie = Intent()
        // Stores the typed text under the input's resultKey, as the system does for an inline
        // reply. send then merges it into the mutable PendingIntent.
        RemoteInput.addResultsToIntent(arrayOf(entree), saisie, Bundle().apply { putCharSequence(entree.resultKey, "J'arrive") })
        repondre.actionIntent.send(app, 0, saisie)
        // !local accepts only a message the bridge confirmed, not the app's local copy.
        assertTrue(Hote.attendre { Depot.messages[ana.id].orEmpty().any { it.text == "J'arrive" && it.fromMe && !it.local } })
        assertEquals("J'arrive", style(nm.getNotification(id)).messages.last().text.toString())

        // A tap starts MainActivity with the conversation, which MainActivity hands to Depot.aOuvrir.
        val toucher = nm.getNotification(id).contentIntent
        toucher.send()
        // Pops the intent that the content intent started.
        val lancee = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, lancee.component!!.className)
        assertEquals(ana.id, lancee.getStringExtra(MainActivity.EXTRA_CONV))
        // create() alone is enough for MainActivity to pass EXTRA_CONV to Depot.aOuvrir.
        Robolectric.buildActivity(MainActivity::class.java, lancee).create()
        assertEquals(ana.id, Depot.aOuvrir)
    }

    @Test fun lesActionsPourLaVoiture() {
        // A conversation built by hand with no bridge; later cases change only readOnly and large
        // through copy.
        val conv = Conv("c1", "Ana", "", false, 0, true, false, false, "", emptyList(), false, false, false, "")
        // Equips a bare builder with the car actions and builds the notification.
        fun notif(c: Conv) = NotifAuto.equiper(app,
            NotificationCompat.Builder(app, PontService.CANAL_MESSAGES).setSmallIcon(R.drawable.ic_notif), c, c.id).build()

        val n = notif(conv)
        // One visible action: reply, by voice or text, without opening the app.
        assertEquals(1, NotificationCompat.getActionCount(n))
        val repondre = NotificationCompat.getAction(n, 0)!!
        assertEquals(NotificationCompat.Action.SEMANTIC_ACTION_REPLY, repondre.semanticAction)
        assertEquals("reponse", repondre.remoteInputs!!.single().resultKey)
        assertFalse(repondre.showsUserInterface)
        // The reply intent stays mutable so the system can add the RemoteInput text. Mark read
        // takes no input and is immutable (checked below).
        assertFalse(repondre.actionIntent!!.isImmutable)
        // savedIntent is Robolectric's record of the Intent wrapped in the PendingIntent.
        val intention = shadowOf(repondre.actionIntent).savedIntent
        assertEquals(AutoRecepteur::class.java.name, intention.component!!.className)
        assertEquals(NotifAuto.ACTION_REPONDRE, intention.action)
        assertEquals("c1", intention.getStringExtra(NotifAuto.EXTRA_CONV))
        // Mark read: invisible, its own intent.
        val lu = NotificationCompat.getInvisibleActions(n).single()
        assertEquals(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ, lu.semanticAction)
        assertTrue(lu.actionIntent!!.isImmutable)
        assertEquals(NotifAuto.ACTION_LU, shadowOf(lu.actionIntent).savedIntent.action)

        // Read-only: no reply, still mark read. A large group: nothing for the car.
        val seul = notif(conv.copy(readOnly = true))
        assertEquals(0, NotificationCompat.getActionCount(seul))
        assertEquals(1, NotificationCompat.getInvisibleActions(seul).size)
        val grand = notif(conv.copy(large = true))
        assertEquals(0, NotificationCompat.getActionCount(grand))
        assertTrue(NotificationCompat.getInvisibleActions(grand).isEmpty())
    }
}
