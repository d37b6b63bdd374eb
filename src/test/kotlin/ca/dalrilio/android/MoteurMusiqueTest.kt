package ca.dalrilio.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** J17 : la note musicale est publiée au plus une fois par 15 minutes, et effacée après 20 minutes sans écoute. */
class MoteurMusiqueTest {
    private val moteur = MoteurMusique()
    private val radiohead = Ecoute("Karma Police", "Radiohead")
    private val daftPunk = Ecoute("One More Time", "Daft Punk")

    /** Un pas à la minute [m], la note affichée étant la musicale si [actuelle]. */
    private fun pas(m: Long, e: Ecoute?, actuelle: Boolean = true) =
        moteur.pas(m * 60_000, e, "artiste", actuelle, peutPublier = true) { "🎵 Écoute ${it.artiste}" }

    @Test fun uneNoteAuPlusParQuartDHeureCelleLaPlusEcoutee() {
        assertEquals(MoteurMusique.Action.Publier("🎵 Écoute Radiohead"), pas(1, radiohead))
        // Another artist within the 15 minutes waits, even once it is the most played.
        for (m in 2L..15) assertNull(pas(m, daftPunk))
        assertEquals(MoteurMusique.Action.Publier("🎵 Écoute Daft Punk"), pas(16, daftPunk))
        // Later, the same text is not sent again while it is the note shown; it is once replaced.
        for (m in 17L..31) pas(m, daftPunk)
        assertNull(pas(32, daftPunk))
        assertEquals(MoteurMusique.Action.Publier("🎵 Écoute Daft Punk"), pas(33, daftPunk, actuelle = false))
    }

    @Test fun laNoteSEffaceVingtMinutesApresLaDerniereEcoute() {
        assertEquals(MoteurMusique.Action.Publier("🎵 Écoute Radiohead"), pas(1, radiohead))
        for (m in 2L..20) assertNull(pas(m, null))
        assertEquals(MoteurMusique.Action.Effacer, pas(21, null))
        // Once only.
        assertNull(pas(22, null))
        assertNull(moteur.texteMusical)
    }
}
