/*
 * Runs Depot against locally installed bridge processes under Robolectric. Each test installs the
 * bridges, links a Google account, starts Depot, then polls Depot's state with Hote.attendre until
 * the expected change appears. One test checks that a sent message comes back confirmed; the other
 * checks that a bridge which quits is started again.
 */
package ca.dalrilio.android

import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J2 : en mode local, un processus pont par service, et Depot suit ses événements. */
@RunWith(RobolectricTestRunner::class)
class PontLocalTest {
    private val app = ApplicationProvider.getApplicationContext<DalrilioApp>()

    /**
     * Depot is shared between tests, so it is stopped after each one.
     */
    @After fun fin() = Depot.arreter()

    @Test fun lesConversationsArriventEtUnEnvoiEstConfirme() {
        Hote.installerPonts(app)
        Hote.associer(app, Service.GOOGLE, "alex@example.com")
        Depot.demarrer(app)
        assertTrue(Hote.attendre { Depot.pret(Service.GOOGLE) && Depot.convs.isNotEmpty() })
        val conv = Depot.convs.first { !it.group }
        val tmp = Depot.envoyer(conv.id, "Bonjour")!!
        // A message that carries the returned temporary id and has local false is the bridge's
        // confirmation.
        assertTrue(Hote.attendre { Depot.messages[conv.id].orEmpty().any { it.tmpId == tmp && !it.local } })
        assertEquals("Bonjour", Depot.conv(conv.id)!!.preview)
    }

    @Test fun unPontFermeEstRelance() {
        Hote.installerPonts(app)
        Hote.associer(app, Service.GOOGLE, "alex@example.com")
        Depot.demarrer(app)
        assertTrue(Hote.attendre { Depot.pret(Service.GOOGLE) })
        // The bridge quits on its own; Depot sees pont_ferme and starts it again 5 s later.
        Depot.commande(Service.GOOGLE, org.json.JSONObject().put("cmd", "quit"))
        assertTrue(Hote.attendre { !Depot.pret(Service.GOOGLE) })
        // A 30 s wait, well above the relaunch delay.
        assertTrue(Hote.attendre(30_000) { Depot.pret(Service.GOOGLE) })
    }
}
