/*
 * Seeds the phone's SMS and MMS store through Telephone, lets Depot read it once Google is
 * switched to the phone's SMS, and checks the conversations, threads, sends, attachments and read
 * marks that come out. Each test first writes messages and computes conversation ids with fil,
 * then calls sms(), which grants the permissions, starts Depot and turns SMS on. Results appear
 * after the calls return, so every check polls with Hote.attendre. debut installs a fresh phone
 * store with only Léa as a contact, and fin stops Depot after each test.
 */
package ca.dalrilio.android

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import ca.dalrilio.telephone.FournisseurTelephone
import ca.dalrilio.telephone.PartieMms
import ca.dalrilio.telephone.Telephone
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSmsManager
import java.io.File

/** J11 : les SMS et MMS du téléphone (stubs/telephone) par PontSms, une fois les permissions accordées. */
@RunWith(RobolectricTestRunner::class)
class SmsTest {
    private val app = ApplicationProvider.getApplicationContext<DalrilioApp>()
    private lateinit var tel: FournisseurTelephone
    /**
     * Only this number is saved as a contact in debut, so Léa shows by name while Marc shows as
     * his bare number.
     */
    private val lea = "+15145550101"
    private val marc = "+15145550102"
    /**
     * Message dates are offsets from this instant: -600_000 ms is ten minutes ago, so the seeded
     * messages keep a fixed order.
     */
    private val maintenant = System.currentTimeMillis()

    @Before fun debut() {
        tel = Telephone.installer(app)
        tel.contact("Léa Tremblay", lea)
        Hote.installerPonts(app)
    }

    /**
     * Stops Depot after each test; each test starts it again through sms() or Depot.demarrer.
     */
    @After fun fin() = Depot.arreter()

    /** Depot en marche, puis Google passe aux SMS du téléphone. */
    private fun sms(permis: Boolean = true) {
        // The permissions must be granted before Depot starts; with permis = false the last test
        // checks that the bridge stays not associated.
        if (permis) shadowOf(app).grantPermissions(*PontSms.PERMISSIONS)
        Depot.demarrer(app)
        Depot.utiliserSms(app, true)
    }

    /**
     * Asks the phone store for the thread of these addresses and turns it into the id that Depot
     * uses for that conversation, so a test can know an id before Depot runs.
     */
    private fun fil(vararg adresses: String) = SmsJson.idConv(Telephone.fil(app, *adresses))

    @Test fun lesConversationsArriventEtUnSmsEnvoyeEstConfirme() {
        Telephone.sms(app, lea, "Tu passes ce soir ?", date = maintenant - 600_000)
        // recu = false stores this one as sent, which is why fromMe reads false, true, false
        // below.
        Telephone.sms(app, lea, "Oui, vers 19 h.", recu = false, date = maintenant - 500_000)
        Telephone.sms(app, lea, "Parfait !", date = maintenant - 400_000)
        Telephone.sms(app, marc, "Colis livré", date = maintenant - 900_000)
        val avecLea = fil(lea)
        sms()
        assertTrue(Hote.attendre { Depot.pret(Service.GOOGLE) && Depot.convs.size >= 2 })
        // Only SMS conversations are kept; Léa's comes first because her newest message (-400_000
        // ms) is later than Marc's (-900_000 ms).
        assertEquals(listOf(avecLea, fil(marc)), Depot.convs.filter { Depot.estSms(it.id) }.map { it.id })
        val c = Depot.conv(avecLea)!!
        assertEquals("Léa Tremblay", c.name)     // PhoneLookup
        assertEquals(marc, Depot.conv(fil(marc))!!.name)
        assertEquals("Parfait !", c.preview)
        // Unread because the newest message was received and never read.
        assertTrue(c.unread)
        assertEquals(lea, c.number)

        Depot.ouvrir(avecLea)
        assertTrue(Hote.attendre { Depot.messages[avecLea].orEmpty().size == 3 })
        val fil = Depot.messages[avecLea]!!
        assertEquals(listOf("Tu passes ce soir ?", "Oui, vers 19 h.", "Parfait !"), fil.map { it.text })
        assertEquals(listOf(false, true, false), fil.map { it.fromMe })
        assertEquals("Léa Tremblay", fil[0].sender)

        // Sent through SmsManager to the one recipient; the radio files it and fires the receipts.
        val tmp = Depot.envoyer(avecLea, "J'arrive")!!
        // Hote.attendre only returns a Boolean, so the lambda stores the radio's last send here
        // through also.
        var envoi: ShadowSmsManager.TextMultipartParams? = null
        assertTrue(Hote.attendre { Telephone.radio(app).also { envoi = it } != null })
        assertEquals(lea, envoi!!.destinationAddress)
        // Waits until the temporary message with this tmpId is no longer local, meaning the
        // store's copy has replaced it.
        assertTrue(Hote.attendre { Depot.messages[avecLea].orEmpty().any { it.tmpId == tmp && !it.local } })
        val confirme = Depot.messages[avecLea]!!.single { it.tmpId == tmp }
        assertTrue(confirme.id.startsWith("sms."))
        assertEquals("OUTGOING_COMPLETE", confirme.status)
        assertEquals("J'arrive", Depot.conv(avecLea)!!.preview)

        // An SMS that arrives later is seen through the store's observer.
        Telephone.sms(app, lea, "À tantôt")
        assertTrue(Hote.attendre { Depot.messages[avecLea].orEmpty().any { it.text == "À tantôt" && !it.fromMe } })
        assertEquals("À tantôt", Depot.conv(avecLea)!!.preview)
    }

    @Test fun unMmsDonneSonTexteEtSesPiecesSansLaPresentation() {
        val png = File(Hote.racine, "stubs/pont/graines/chat.png").readBytes()
        val recu = Telephone.mms(app, listOf(lea), lea, "Regarde !", listOf(
            PartieMms("image/png", "chat.png", png), PartieMms("audio/amr", "", byteArrayOf(1, 2, 3))),
            dateSec = (maintenant - 300_000) / 1000)
        // Stored with boite = 2 and no sender, this MMS comes out as fromMe with a completed
        // outgoing status.
        val envoye = Telephone.mms(app, listOf(lea), null, "", listOf(PartieMms("image/jpeg", "photo.jpg", png)),
            boite = 2, dateSec = (maintenant - 60_000) / 1000)
        val avecLea = fil(lea)
        sms()
        assertTrue(Hote.attendre { Depot.conv(avecLea) != null })
        // The newest message is the sent MMS with only a photo.
        assertEquals("📷 Photo", Depot.conv(avecLea)!!.preview)
        assertTrue(Depot.conv(avecLea)!!.fromMe)

        Depot.ouvrir(avecLea)
        assertTrue(Hote.attendre { Depot.messages[avecLea].orEmpty().size == 2 })
        val (m1, m2) = Depot.messages[avecLea]!!
        assertEquals("mms.$recu", m1.id)
        assertEquals("Regarde !", m1.text)
        assertEquals("Léa Tremblay", m1.sender)   // from the address of type 137
        // dateSec is whole seconds, so the time read back is that count times 1000, with the
        // milliseconds dropped.
        assertEquals((maintenant - 300_000) / 1000 * 1000, m1.time)
        // The SMIL part is no attachment; a part without a name takes its content location.
        assertEquals(listOf("image/png" to "chat.png", "audio/amr" to "partie1"), m1.attachments.map { it.mime to it.name })
        assertTrue(m1.attachments.all { it.mediaId.startsWith(SmsJson.PREFIXE_PIECE) })
        assertEquals("mms.$envoye", m2.id)
        assertTrue(m2.fromMe)
        assertEquals("OUTGOING_COMPLETE", m2.status)
        // With empty text and only an image, the preview falls back to the photo label.
        assertEquals("📷 Photo", m2.apercu())

        // A part is copied once from the store to files/media/sms/.
        val image = m1.attachments[0]
        // The download is asynchronous; its local path shows up in Depot.medias under the part's
        // mediaId.
        Depot.telecharger(image)
        assertTrue(Hote.attendre { Depot.medias[image.mediaId] != null })
        val copie = File(Depot.medias[image.mediaId]!!)
        assertEquals(File(app.filesDir, "media/sms"), copie.parentFile)
        assertArrayEquals(png, copie.readBytes())
    }

    @Test fun unFilParGroupeDAdressesEtLEnvoiVeutUnSeulDestinataire() {
        Telephone.sms(app, lea, "Salut", date = maintenant - 700_000)
        Telephone.mms(app, listOf(lea, marc), lea, "On se voit où ?", emptyList(), dateSec = (maintenant - 100_000) / 1000)
        // The group thread is for Léa and Marc; its MMS (-100_000 ms) is newer than Léa's lone
        // SMS.
        val groupe = fil(marc, lea)
        // The same addresses, in any order, are the same thread; SMS and MMS share it.
        assertEquals(groupe, fil(lea, marc))
        sms()
        assertTrue(Hote.attendre { Depot.convs.count { Depot.estSms(it.id) } == 2 })
        val g = Depot.conv(groupe)!!
        assertTrue(g.group)
        assertTrue(g.readOnly)
        // The name joins the members: Léa resolved from her contact, then Marc's bare number.
        assertEquals("Léa Tremblay, $marc", g.name)
        assertEquals("On se voit où ?", g.preview)

        // No group send: the temporary message fails and nothing goes to SmsManager.
        val tmp = Depot.envoyer(groupe, "Chez moi")!!
        assertTrue(Hote.attendre { Depot.messages[groupe].orEmpty().any { it.tmpId == tmp && it.status == "ÉCHEC" } })
        // A null radio means SmsManager was never called.
        assertNull(Telephone.radio(app))

        // A new number gets its thread from the store and opens.
        val numero = "+15145550199"
        // The number has no thread yet; the store creates one and Depot sets aOuvrir to that
        // conversation's id.
        Depot.nouvelleConversation(Service.GOOGLE, numero)
        assertTrue(Hote.attendre { Depot.aOuvrir != null })
        assertEquals(fil(numero), Depot.aOuvrir)
        assertEquals(numero, Depot.conv(fil(numero))!!.number)
    }

    @Test fun laLectureResteLocaleEtTientAuRedemarrage() {
        Telephone.sms(app, lea, "Bonjour", date = maintenant - 60_000)
        val avecLea = fil(lea)
        val thread = SmsJson.threadDe(avecLea)!!
        sms()
        assertTrue(Hote.attendre { Depot.conv(avecLea)?.unread == true })
        Depot.ouvrir(avecLea)
        assertTrue(Hote.attendre { Depot.messages[avecLea].orEmpty().isNotEmpty() })
        Depot.marquerLu(avecLea)
        // Read marks live in the local preferences sms_lus, keyed by the thread id as text.
        val lus = app.getSharedPreferences("sms_lus", 0)
        assertTrue(Hote.attendre { lus.contains(thread.toString()) })
        // The phone's store still says unread: nothing is written there.
        app.contentResolver.query(Uri.parse("content://sms"), arrayOf("read"), "thread_id=?", arrayOf("$thread"), null)!!.use {
            assertTrue(it.moveToFirst()); assertEquals(0, it.getInt(0))
        }
        // A new bridge reads the local mark.
        Depot.utiliserSms(app, false)
        Depot.utiliserSms(app, true)
        assertTrue(Hote.attendre { Depot.pret(Service.GOOGLE) && Depot.conv(avecLea) != null })
        assertFalse(Depot.conv(avecLea)!!.unread)
        // A message received after the mark makes it unread again.
        Telephone.sms(app, lea, "Tu es là ?", date = System.currentTimeMillis() + 1000)
        assertTrue(Hote.attendre { Depot.conv(avecLea)?.unread == true })
    }

    @Test fun sansLaPermissionLePontSmsResteNonAssocie() {
        sms(permis = false)
        // Without permissions the state is NON_ASSOCIE and the error text names SMS.
        assertTrue(Hote.attendre { Depot.etat(Service.GOOGLE) == Etat.NON_ASSOCIE && Depot.erreur != null })
        assertTrue(Depot.erreur!!.contains("SMS"))
        assertTrue(Depot.convs.none { Depot.estSms(it.id) })
    }
}
