/*
 * Checks the pairing rules mostly without the UI, and through Depot for the last test. It covers
 * code normalisation, and verification codes against fixed values and against a ServeurLocal's own
 * log. It also checks refusal of a wrong proof or of a fingerprint that differs from the pinned
 * one, host:port parsing, and a 600 KiB file sent to the server and fetched back. Each
 * server-backed test stores its ServeurLocal in serveur so that fin stops it.
 */
package ca.dalrilio.android

import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException
import kotlin.random.Random

/** Les règles du lien serveur : codes et preuves du jumelage, épinglage, adresses, fichiers en morceaux. */
@RunWith(RobolectricTestRunner::class)
class ServeurReglesTest {
    private val app = ApplicationProvider.getApplicationContext<DalrilioApp>()
    /**
     * Null in tests that start no server; fin skips it then.
     */
    private var serveur: ServeurLocal? = null

    @After fun fin() {
        Depot.arreter()
        serveur?.arreter()
    }

    @Test fun codesEtPreuvesDuJumelage() {
        // Spaces and dashes are dropped and the result stays a string, so a leading zero survives.
        assertEquals("123456", Jumelage.normaliserCode(" 123 456 "))
        assertEquals("012345", Jumelage.normaliserCode("01-23-45"))
        // Five or seven digits, letters and the empty string all end in IOException.
        listOf("12345", "1234567", "abcdef", "").forEach { c ->
            assertThrows(IOException::class.java) { Jumelage.normaliserCode(c) }
        }
        // Same numbers as the server's Python code (SHA-256, 4 bytes big-endian, mod 10^6, 6 digits).
        assertEquals("706989", Jumelage.codeVerification("123456", "ab".repeat(32)))
        assertEquals("655162", Jumelage.codeVerification("000042", "0".repeat(64)))
        val s = ServeurLocal(googleAssocie = false).also { serveur = it }
        // codeAffiche reads the code the server printed in its log, so both sides must derive the
        // same six digits.
        assertEquals(s.codeAffiche(), Jumelage.codeVerification(s.code, s.empreinte))
        // A wrong code: the server refuses our proof.
        val v = Jumelage.verifier(s.adresse, s.code)
        // The right code plus one, wrapped and padded to six digits: "999999" gives "000000",
        // "012345" gives "012346".
        val faux = v.copy(code = ((s.code.toInt() + 1) % 1_000_000).toString().padStart(6, '0'))
        val refus = assertThrows(ErreurLien::class.java) { Jumelage.jumeler(faux, "Essai") }
        assertTrue(refus.refus)
        // The right code: the server's proof checks out and its token is kept on its side.
        val cfg = Jumelage.jumeler(v, "Essai")
        assertEquals(s.empreinte, cfg.empreinte)
        // jetons.json is keyed by the token the device got back, and holds the name given at
        // pairing.
        assertEquals("Essai", JSONObject(s.lire("jetons.json")).getJSONObject(cfg.jeton).getString("nom"))
    }

    @Test fun uneEmpreinteDifferenteEstRefusee() {
        val s = ServeurLocal(googleAssocie = false).also { serveur = it }
        // Pinned to 64 zeros, the server's real fingerprint cannot match, and ErreurLien reports
        // this through empreinte.
        val e = assertThrows(ErreurLien::class.java) { ouvrir(s.adresse, "0".repeat(64)) }
        assertTrue(e.empreinte)
        // Unpinned, the fingerprint seen is the server's; pinned to it, the hello comes through.
        ouvrir(s.adresse, null).also { it.lien.fermer() }.let { assertEquals(s.empreinte, it.empreinte) }
        val a = ouvrir(s.adresse, s.empreinte)
        a.lien.fermer()
        assertTrue(a.nonce.isNotEmpty())
        // A paired device whose pinned fingerprint no longer matches is refused too.
        val v = Jumelage.verifier(s.adresse, s.code)
        assertTrue(assertThrows(ErreurLien::class.java) { Jumelage.jumeler(v.copy(empreinte = "1".repeat(64)), "Essai") }.empreinte)
    }

    @Test fun adressesHotePort() {
        assertEquals("localhost" to 8443, hotePort(" localhost:8443 "))
        // Without a port, PORT_PAR_DEFAUT is used; an IPv6 host is accepted bracketed or bare.
        assertEquals("localhost" to PORT_PAR_DEFAUT, hotePort("localhost"))
        assertEquals("::1" to 47801, hotePort("[::1]:47801"))
        assertEquals("::1" to PORT_PAR_DEFAUT, hotePort("[::1]"))
        assertEquals("::1" to PORT_PAR_DEFAUT, hotePort("::1"))
        // Ports 0 and 65536 fail, so only 1 to 65535 pass; an unclosed bracket or a non-numeric
        // port fails too.
        listOf("", "localhost:0", "localhost:65536", "localhost:abc", "[::1", "[::1]:x").forEach { a ->
            assertThrows(IOException::class.java) { hotePort(a) }
        }
    }

    @Test fun lesFichiersPassentEnMorceaux() {
        val s = ServeurLocal().also { serveur = it }
        s.jumeler(app)
        assertTrue(Hote.attendre(60_000) { Depot.pret(Service.GOOGLE) && Depot.convs.isNotEmpty() })
        // 600 KiB: three 256 KiB chunks up (put), four 192 KiB chunks down (get).
        val gros = File(app.cacheDir, "gros.bin").apply { writeBytes(Random(7).nextBytes(600 * 1024)) }
        val conv = Depot.convs.first { !it.group }
        val tmp = Depot.envoyerFichier(conv.id, gros, "application/octet-stream", "gros.bin", "", null)
        assertTrue(Hote.attendre(60_000) { Depot.messages[conv.id].orEmpty().any { it.tmpId == tmp && !it.local } })
        // The server keeps the upload under depot, with a prefix before -gros.bin; single fails on
        // none or on several matches.
        val depose = File(s.etat, "depot").listFiles()!!.single { it.name.endsWith("-gros.bin") }
        assertArrayEquals(gros.readBytes(), depose.readBytes())
        val piece = Depot.messages[conv.id]!!.first { it.tmpId == tmp }.attachments.single()
        // A mediaId without the local: prefix shows the confirmed message now points at the
        // server's copy.
        assertNotNull(piece.mediaId.takeIf { !it.startsWith("local:") })
        Depot.telecharger(piece)
        assertTrue(Hote.attendre(60_000) { Depot.medias[piece.mediaId] != null })
        val recu = File(Depot.medias[piece.mediaId]!!)
        assertTrue(recu.path.startsWith(File(app.filesDir, "distant").path))
        assertArrayEquals(gros.readBytes(), recu.readBytes())
    }
}
