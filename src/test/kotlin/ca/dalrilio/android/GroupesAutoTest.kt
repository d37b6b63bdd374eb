package ca.dalrilio.android

import ca.dalrilio.android.SorteExpediteur.COURT
import ca.dalrilio.android.SorteExpediteur.ORDINAIRE
import ca.dalrilio.android.SorteMessage.ARGENT
import ca.dalrilio.android.SorteMessage.AUTRE
import ca.dalrilio.android.SorteMessage.AVIS
import ca.dalrilio.android.SorteMessage.CODE
import ca.dalrilio.android.SorteMessage.PROMO
import ca.dalrilio.android.SorteMessage.RDV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** J25 : sorte d'un message, d'un expéditeur, et le groupe qui en découle. */
class GroupesAutoTest {
    @Test fun chaqueMessageRecoitSaSorte() {
        assertEquals(CODE, sorteMessage("Votre code de vérification est 482913"))
        assertEquals(PROMO, sorteMessage("Jusqu’à 50 % de rabais ce week-end! Magasinez sur bit.ly/x1 " +
            "Répondez STOP pour vous désabonner"))
        assertEquals(ARGENT, sorteMessage("Virement Interac : vous avez reçu 150,00 $ de Marie Tremblay."))
        assertEquals(RDV, sorteMessage("Rappel : votre rendez-vous chez le dentiste est demain à 14 h."))
        assertEquals(AVIS, sorteMessage("Votre colis a été livré. Suivi : postes.ca/suivi"))
        assertEquals(AUTRE, sorteMessage("Salut! On se voit ce soir au resto?"))
        // One promo clue is not enough, and a promo must outweigh the other clues.
        assertEquals(AUTRE, sorteMessage("Nouvelle promotion en magasin"))
        assertEquals(ARGENT, sorteMessage("Bonus : remboursement de 20 % sur votre achat"))
        // "dr" only as a whole word.
        assertEquals(AUTRE, sorteMessage("Drive safe, see you tonight"))
    }

    @Test fun sorteDeLExpediteur() {
        assertEquals(COURT, sorteExpediteur("Desjardins", "72345"))
        assertEquals(ORDINAIRE, sorteExpediteur("", "+1 (514) 555-1234"))
        assertEquals(SorteExpediteur.ALPHANUMERIQUE, sorteExpediteur("", "DESJARDINS"))
        assertEquals(ORDINAIRE, sorteExpediteur("Marie", ""))
    }

    private fun e(exp: SorteExpediteur, vararg s: SorteMessage, sms: Boolean = true) =
        EntreeGroupe(sms, exp, exclue = false, jAiEcrit = false, sortes = s.toList())

    @Test fun classerLesCodes() {
        // Last message a code from a short sender; an ordinary one needs codes on half the window.
        assertEquals(GroupeAuto.CODES, classer(e(COURT, AUTRE, CODE)))
        assertNull(classer(e(ORDINAIRE, AUTRE, CODE)))
        assertEquals(GroupeAuto.CODES, classer(e(ORDINAIRE, CODE, CODE, AUTRE, AUTRE)))
        assertNull(classer(e(ORDINAIRE, CODE, CODE, AUTRE, AUTRE, AUTRE)))
        val code = e(COURT, CODE)
        assertNull(classer(code.copy(exclue = true)))
        assertNull(classer(code.copy(jAiEcrit = true)))
        assertNull(classer(e(COURT)))
    }

    @Test fun classerLesAutresGroupes() {
        assertEquals(GroupeAuto.PROMOS, classer(e(COURT, PROMO, PROMO, RDV)))
        // Ties: money over appointments, appointments over notices.
        assertEquals(GroupeAuto.ARGENT, classer(e(COURT, RDV, ARGENT)))
        assertEquals(GroupeAuto.RDV, classer(e(COURT, AVIS, RDV)))
        assertEquals(GroupeAuto.AVIS, classer(e(COURT, AVIS, AVIS, RDV)))
        // An ordinary sender outside SMS needs a third clue.
        assertEquals(GroupeAuto.ARGENT, classer(e(ORDINAIRE, ARGENT, ARGENT)))
        assertNull(classer(e(ORDINAIRE, ARGENT, ARGENT, sms = false)))
        // Clues must cover half of the last ten messages.
        assertNull(classer(e(COURT, ARGENT, ARGENT, AUTRE, AUTRE, AUTRE)))
        // Only the last ten count: the oldest message falls out, leaving 5 of 10.
        assertEquals(GroupeAuto.ARGENT, classer(e(COURT, CODE, *Array(5) { AUTRE }, *Array(5) { ARGENT })))
    }

    @Test fun laCorrectionManuelleAPreseance() {
        assertEquals(GroupeAuto.PROMOS, groupeFinal("promos", GroupeAuto.CODES))
        assertNull(groupeFinal("aucun", GroupeAuto.CODES))
        assertEquals(GroupeAuto.CODES, groupeFinal("zzz", GroupeAuto.CODES))
        assertEquals(GroupeAuto.CODES, groupeFinal(null, GroupeAuto.CODES))
    }

    @Test fun lesCodesRestentEnHautQuinzeMinutes() {
        val t = 1_000_000L
        assertTrue(codesEnHaut(t, t))
        assertTrue(codesEnHaut(t, t + CODES_EN_HAUT_MS - 1))
        assertFalse(codesEnHaut(t, t + CODES_EN_HAUT_MS))
        assertFalse(codesEnHaut(t, t - 1))
        assertFalse(codesEnHaut(0L, CODES_EN_HAUT_MS / 2))
    }
}
