package ca.dalrilio.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress

/** J20 : ce que Liens tire d'une page pour l'aperçu, et les adresses qu'il refuse. */
@RunWith(RobolectricTestRunner::class)
class LiensTest {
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
        assertEquals("Le programme & le menu", a.title)
        assertEquals("Tout le samedi", a.description)
        assertEquals("Dalrilio", a.site)
        assertEquals("https://www.exemple.org/img/carte.png", a.imageUrl)

        // Without og: the <title>, twitter: before name="description", and the host as the site.
        val repli = """<title>Page nue</title>
            <meta name="description" content="Résumé simple">
            <meta name="twitter:description" content="Résumé Twitter">
            <meta name="twitter:image" content="chat.jpg">"""
        val b = Liens.balises(repli, "https://www.exemple.org/a/b")
        assertEquals("Page nue", b.title)
        assertEquals("Résumé Twitter", b.description)
        assertEquals("exemple.org", b.site)
        assertEquals("https://www.exemple.org/a/chat.jpg", b.imageUrl)
        assertEquals("Résumé simple", Liens.balises("""<meta name="description" content="Résumé simple">""", "https://exemple.org/").description)
    }

    @Test fun lesAdressesLocalesSontRefusees() {
        // Literal addresses only: getByName does no lookup for them.
        listOf("127.0.0.1", "10.1.2.3", "192.168.0.5", "169.254.169.254", "100.64.0.1", "0.0.0.0", "::1", "fe80::1", "fd00::1")
            .forEach { assertTrue(it, Liens.ipInterdite(InetAddress.getByName(it))) }
        listOf("8.8.8.8", "2606:4700::1111")
            .forEach { assertFalse(it, Liens.ipInterdite(InetAddress.getByName(it))) }
    }
}
