/*
 * Covers link previews at three levels. One test runs a real page in server mode and checks that
 * the thread shows its preview card. Another checks the title, description, site and image that
 * Liens.balises pulls from a page's tags. The last checks which literal IP addresses
 * Liens.ipInterdite refuses. Only the first test needs the Compose rule, the screen qualifiers and
 * a cleanup of Depot, the paired ServeurLocal and the HTTP server.
 */
package ca.dalrilio.android

import ca.dalrilio.android.Hote.voit
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.InetSocketAddress

/** J20 : l'aperçu d'un lien dans le fil, ce que Liens tire d'une page, et les adresses qu'il refuse. */
@RunWith(RobolectricTestRunner::class)
class LiensTest {
    @get:Rule val regle = createEmptyComposeRule()

    /** En mode serveur, le serveur va chercher la page d'un lien et le fil en montre la carte. */
    @Test @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun j20LeServeurChercheLaPageEtLeFilMontreLApercu() {
        // The page is served here on 127.0.0.1, an address the app itself refuses: only the server fetches it.
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Serves a small page with og title and description. The length sent is the byte count of
        // the UTF-8 body, which holds accented letters.
        page.createContext("/sortie") { e ->
            val html = """<title>Sortie</title><meta property="og:title" content="Pique-nique au parc">
                <meta property="og:description" content="Samedi midi, près du lac">""".toByteArray()
            e.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            e.sendResponseHeaders(200, html.size.toLong())
            e.responseBody.use { it.write(html) }
        }
        page.start()
        // Pairing with ServeurLocal is what puts the app in server mode for this test.
        val serveur = ServeurLocal()
        try {
            serveur.jumeler(ApplicationProvider.getApplicationContext())
            ActivityScenario.launch(MainActivity::class.java)
            // Waits 60 s, three times Hote.attendre's default, here and for the preview below.
            assertTrue(Hote.attendre(60_000) { regle.voit("Ana Tremblay") && Depot.pret(Service.GOOGLE) })
            val ana = Depot.convs.first { it.name == "Ana Tremblay" }
            // The server was bound to port 0, so the link carries whatever free port it actually
            // got.
            Depot.envoyer(ana.id, "On y va ? http://127.0.0.1:${page.address.port}/sortie")
            regle.onAllNodes(hasText("Ana Tremblay") and hasClickAction()).onFirst().performClick()
            assertTrue(Hote.attendre(60_000) { regle.voit("Pique-nique au parc") && regle.voit("Samedi midi, près du lac") })
        } finally {
            // Runs on success or failure, and stop(0) closes the page server with no delay.
            Depot.arreter(); serveur.arreter(); page.stop(0)
        }
    }

    @Test fun lesBalisesDonnentTitreResumeSiteEtImage() {
        val og = """<html><head><title>Titre de page</title>
            <meta property="og:title" content="Le programme &amp; le menu">
            <meta property="og:title" content="Second titre">
            <meta name='description' content='Résumé simple'>
            <meta property="og:description" content="  Tout   le samedi  ">
            <meta property="og:site_name" content="Dalrilio">
            <meta property="og:image" content="/img/carte.png">
            </head></html>"""
        val a = Liens.balises(og, "https://www.exemple.org/articles/1")
        // The entity &amp; is decoded, and the first og:title wins over the second one and over
        // the title tag.
        assertEquals("Le programme & le menu", a.title)
        // og:description outranks name=description, and its runs of spaces are collapsed and
        // trimmed.
        assertEquals("Tout le samedi", a.description)
        assertEquals("Dalrilio", a.site)
        // A root-relative og:image is resolved against the page's address.
        assertEquals("https://www.exemple.org/img/carte.png", a.imageUrl)

        // Without og: the <title>, twitter: before name="description", and the host as the site.
        val repli = """<title>Page nue</title>
            <meta name="description" content="Résumé simple">
            <meta name="twitter:description" content="Résumé Twitter">
            <meta name="twitter:image" content="chat.jpg">"""
        val b = Liens.balises(repli, "https://www.exemple.org/a/b")
        assertEquals("Page nue", b.title)
        // twitter:description outranks name=description when no og tag is present.
        assertEquals("Résumé Twitter", b.description)
        assertEquals("exemple.org", b.site)
        // A relative image resolves against the page's folder, so /a/b gives /a/chat.jpg.
        assertEquals("https://www.exemple.org/a/chat.jpg", b.imageUrl)
        // name=description alone still gives the description.
        assertEquals("Résumé simple", Liens.balises("""<meta name="description" content="Résumé simple">""", "https://exemple.org/").description)
    }

    @Test fun lesAdressesLocalesSontRefusees() {
        // Literal addresses only: getByName does no lookup for them.
        listOf("127.0.0.1", "10.1.2.3", "192.168.0.5", "169.254.169.254", "100.64.0.1", "0.0.0.0", "::1", "fe80::1", "fd00::1")
            .forEach { assertTrue(it, Liens.ipInterdite(InetAddress.getByName(it))) }
        // Public IPv4 and IPv6 addresses are accepted.
        listOf("8.8.8.8", "2606:4700::1111")
            .forEach { assertFalse(it, Liens.ipInterdite(InetAddress.getByName(it))) }
    }
}
