/*
 * Checks codeVerification, which pulls a one-time code out of an SMS text or returns null. Also
 * checks dernierCode, which picks the latest code-bearing message of a group of conversations.
 */
package ca.dalrilio.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** J25 : le code de vérification d'un SMS, et le dernier reçu d'un groupe. */
class CodesTest {
    /**
     * Accepted forms: a code after a keyword, a letter prefix such as G-, digit groups split by a
     * hyphen or spaces and joined, a 4-digit NIP, and a mixed letter-digit code.
     */
    @Test fun leCodeEstTrouveSousSesFormes() {
        assertEquals("482913", codeVerification("Votre code de vérification Desjardins est 482913."))
        assertEquals("482913", codeVerification("G-482913 est votre code de validation Google."))
        assertEquals("123456", codeVerification("Your verification code is 123-456"))
        assertEquals("12345678", codeVerification("Use 12 34 56 78 as your one-time passcode"))
        assertEquals("4821", codeVerification("Votre NIP temporaire : 4821"))
        assertEquals("A1B2C3", codeVerification("Your Instagram code is A1B2C3"))
        // The candidate nearest a keyword wins.
        assertEquals("482913", codeVerification("Votre code est 482913. Réf. 5531"))
    }

    /**
     * Null is expected for several cases: no verification keyword; numbers that are addresses,
     * amounts, card endings or dates; two equally likely codes; and a valid message padded with
     * 400 characters, so length alone can reject it.
     */
    @Test fun pasDeCodeSansIndiceFiableOuSiLeChoixEstAmbigu() {
        assertNull(codeVerification("Utilisez le code promo ETE2024 pour 20 % de rabais"))
        assertNull(codeVerification("Rendez-vous confirmé au 4821 rue Saint-Denis"))
        assertNull(codeVerification("Veuillez confirmer votre paiement de 1250 $"))
        assertNull(codeVerification("Code envoyé pour la carte se terminant par 4821"))
        assertNull(codeVerification("Confirmation de votre rendez-vous du 14 mars 2025"))
        assertNull(codeVerification("Code : 482913, ancien code : 771204"))
        assertNull(codeVerification("Votre code est 482913. " + "x".repeat(400)))
    }

    private fun conv(id: String, preview: String, time: Long, fromMe: Boolean = false) =
        Conv(id, id, preview, fromMe, time, false, false, false, "", emptyList(), false, false, false, id)

    @Test fun dernierCodeSauteMesMessagesEtCeuxSansCode() {
        val attendu = conv("c", "Votre code : 771204", 200)
        val membres = listOf(
            conv("d", "Code 555123", 100), attendu,
            conv("b", "Salut", 300), conv("a", "Mon code est 482913", 400, fromMe = true))
        // Traced: a is skipped as sent by me and b has no code, so c at time 200 beats d at 100,
        // giving c with 771204.
        assertEquals(attendu to "771204", dernierCode(membres))
        assertNull(dernierCode(listOf(conv("b", "Salut", 300))))
    }
}
