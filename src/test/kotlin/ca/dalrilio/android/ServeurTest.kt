/*
 * Runs Depot against a fresh ServeurLocal in each test. The tests cover pairing with a wrong code
 * and then the right one, and the return to local mode. They also cover bridge traffic and an
 * attachment over the TLS link, marks synced through the server from a second paired device, and
 * the MCP endpoint being opened, given a new token and closed. Every test waits on Depot's
 * published fields with Hote.attendre, because results arrive later, and fin stops both Depot and
 * the server.
 */
package ca.dalrilio.android

import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** J3, J4, J21, J26 : l'app jumelée au serveur de remplacement (stubs/serveur), par Depot. */
@RunWith(RobolectricTestRunner::class)
class ServeurTest {
    private val app = ApplicationProvider.getApplicationContext<DalrilioApp>()
    /**
     * JUnit builds a new test object for each method, so each test gets its own server, state
     * folder and ports.
     */
    private val serveur = ServeurLocal()

    @After fun fin() {
        Depot.arreter()
        serveur.arreter()
    }

    @Test fun j3UnMauvaisCodeEstRefuseLeBonJumelleEtOnRevientEnLocal() {
        Hote.installerPonts(app)
        Depot.demarrer(app)
        // Cleared first, so the later checks see only this pairing's result.
        Depot.jumelageReussi = false
        // The right code plus one, wrapped and padded to six digits: "123456" gives "123457",
        // "999999" gives "000000".
        val faux = ((serveur.code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        // Wrong code: the check code differs from the server's, and the server refuses the proof.
        Depot.verifierClient(serveur.adresse, faux)
        assertTrue(Hote.attendre(60_000) { Depot.verifClient != null })
        assertNotEquals(serveur.codeAffiche(), Depot.verifClient!!.codeVerification)
        Depot.jumelerClient()
        // The failed pairing ends with Depot no longer busy and an error set.
        assertTrue(Hote.attendre(60_000) { !Depot.serveurOccupe && Depot.erreurServeur != null })
        assertFalse(Depot.jumelageReussi)
        assertNull(ConfigServeur.lire(app))
        // Dropping the pending check clears verifClient, so the right code starts from scratch.
        Depot.refuserVerification()
        assertNull(Depot.verifClient)
        // Right code: both screens show the same check code, then pairing pins the fingerprint.
        Depot.verifierClient(serveur.adresse, serveur.code)
        assertTrue(Hote.attendre(60_000) { Depot.verifClient != null })
        val v = Depot.verifClient!!
        assertEquals(serveur.empreinte, v.empreinte)
        assertEquals(Jumelage.codeVerification(serveur.code, serveur.empreinte), v.codeVerification)
        assertEquals(serveur.codeAffiche(), v.codeVerification)
        Depot.jumelerClient()
        assertTrue(Hote.attendre(60_000) { Depot.jumelageReussi && Depot.avecServeur })
        val cfg = ConfigServeur.lire(app)!!
        assertEquals(serveur.adresse, cfg.adresse)
        assertEquals(serveur.empreinte, cfg.empreinte)
        // The saved token is one the server recorded in jetons.json.
        assertTrue(JSONObject(serveur.lire("jetons.json")).has(cfg.jeton))
        assertEquals(cfg, Depot.serveur)
        // Back to this device alone.
        Depot.utiliserCetAppareil()
        assertNull(ConfigServeur.lire(app))
        assertNull(Depot.serveur)
        assertFalse(Depot.avecServeur)
        // Leaving server mode also removes the files/distant folder that holds files fetched from
        // the server.
        assertFalse(File(app.filesDir, "distant").exists())
    }

    @Test fun j4LesServicesPassentParLeLienTls() {
        serveur.jumeler(app)
        assertTrue(Hote.attendre(60_000) { Depot.pret(Service.GOOGLE) && Depot.convs.isNotEmpty() })
        // The list matches the --services argument ServeurLocal gives the server, in the same
        // order.
        assertEquals(listOf("google", "messenger", "instagram"), Depot.connexionServeur()!!.services)
        // Send, confirmed by the bridge behind the server.
        val conv = Depot.convs.first { !it.group }
        val tmp = Depot.envoyer(conv.id, "Bonjour du serveur")!!
        assertTrue(Hote.attendre(30_000) { Depot.messages[conv.id].orEmpty().any { it.tmpId == tmp && !it.local } })
        // An attachment: the server path comes down the link into files/distant.
        Depot.convs.forEach { Depot.prechargerFil(it.id) }
        assertTrue(Hote.attendre(30_000) { Depot.messages.values.flatten().any { it.attachments.isNotEmpty() } })
        val piece = Depot.messages.values.flatten().first { it.attachments.isNotEmpty() }.attachments.first()
        Depot.telecharger(piece)
        assertTrue(Hote.attendre(30_000) { Depot.medias[piece.mediaId] != null })
        val local = File(Depot.medias[piece.mediaId]!!)
        assertTrue(local.path.startsWith(File(app.filesDir, "distant").path))
        // The downloaded bytes must equal the stub bridge's seed image.
        assertArrayEquals(File(Hote.racine, "stubs/pont/graines/chat.png").readBytes(), local.readBytes())
    }

    @Test fun j21LesMarquesVontAuServeurEtReviennentDUnAutreAppareil() {
        serveur.jumeler(app)
        Marques.basculerFavori("conv-ici")
        assertTrue(Hote.attendre(30_000) { "conv-ici" in favoris(serveur.marques()) })
        // The version the server stored after the first mark; the second device's change must
        // raise it.
        val avant = serveur.marques().getInt("version")
        assertTrue(avant >= 1)
        // A second device changes the marks; the server hands the newer version to the app.
        val autre = Jumelage.jumeler(Jumelage.verifier(serveur.adresse, serveur.code), "Autre appareil")
        val a = ouvrir(serveur.adresse, serveur.empreinte)
        try {
            a.lien.ecrire(JSONObject().put("auth", JSONObject().put("jeton", autre.jeton)).toString())
            // Reads the server's current marks, which become the base for the change.
            var m = lireMarques(a)
            // At most three tries. Each try removes refus, adds the other id to the favourites and
            // sets id to the try number. A reply without refus ends the loop.
            for (essai in 1..3) {
                m.remove("refus")
                m.put("favoris", JSONArray(favoris(m) + "conv-ailleurs")).put("id", essai)
                a.lien.ecrire(JSONObject().put("marques", m).toString())
                m = lireMarques(a)
                if (!m.has("refus")) break
            }
        } finally { a.lien.fermer() }
        // The app must end up with both favourites, its own and the one from the other device.
        assertTrue(Hote.attendre(30_000) { Marques.estFavori("conv-ailleurs") && Marques.estFavori("conv-ici") })
        assertTrue(serveur.marques().getInt("version") > avant)
    }

    @Test fun j26LeMcpSOuvrePuisSeFerme() {
        serveur.jumeler(app)
        // Waits until the link reports coupeDepuis as 0 before any MCP action.
        assertTrue(Hote.attendre(30_000) { Depot.connexionServeur()?.coupeDepuis == 0L })
        Depot.actionMcp("open")
        assertTrue(Hote.attendre(30_000) { !Depot.mcpOccupe && Depot.mcp?.ouvert == true })
        val ouvert = Depot.mcp!!
        assertNull(Depot.mcpErreur)
        assertTrue(ouvert.ecoute && ouvert.jeton.isNotEmpty())
        // One URL, built from the host of the paired address and the server's MCP port.
        assertEquals(listOf("http://127.0.0.1:${serveur.portMcp}/mcp"), ouvert.urls(hotePort(Depot.serveur!!.adresse).first))
        Depot.actionMcp("regenerer")
        // Regenerating changes the token and leaves the endpoint open.
        assertTrue(Hote.attendre(30_000) { !Depot.mcpOccupe && Depot.mcp!!.jeton != ouvert.jeton })
        assertTrue(Depot.mcp!!.ouvert)
        Depot.actionMcp("close")
        // Closing keeps the mcp state object, with ouvert false and an empty token.
        assertTrue(Hote.attendre(30_000) { !Depot.mcpOccupe && Depot.mcp?.ouvert == false })
        assertNotNull(Depot.mcp)
        assertTrue(Depot.mcp!!.jeton.isEmpty())
    }

    private fun favoris(m: JSONObject): List<String> = chaines(m.optJSONArray("favoris"))

    /** La prochaine trame de marques reçue par le second appareil. */
    private fun lireMarques(a: Accueil): JSONObject {
        // Other frames are dropped; the loop returns only on a marks frame and has no timeout of
        // its own.
        while (true) a.lien.lire().optJSONObject("marques")?.let { return it }
    }
}
