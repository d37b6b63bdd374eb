package ca.dalrilio.android

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J1 : l'application charge ses magasins, le service de premier plan tourne avec ses canaux. */
@RunWith(RobolectricTestRunner::class)
class DemarrageTest {
    @After fun fin() = Depot.arreter()

    @Test fun leServiceDemarreAuPremierPlanAvecSesCanaux() {
        val app = ApplicationProvider.getApplicationContext<DalrilioApp>()
        Hote.installerPonts(app)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // MainActivity asked for its service; the system starts it.
        val demande = shadowOf(app).nextStartedService
        assertEquals(PontService::class.java.name, demande.component!!.className)
        val service = Robolectric.buildService(PontService::class.java, demande).create().get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals(setOf(PontService.CANAL_SERVICE, PontService.CANAL_MESSAGES), nm.notificationChannels.map { it.id }.toSet())
        assertTrue(Depot.demarre)
        // Local mode: the Google bridge answers, unpaired.
        assertTrue(Hote.attendre { Depot.etat(Service.GOOGLE) == Etat.NON_ASSOCIE })
    }
}
