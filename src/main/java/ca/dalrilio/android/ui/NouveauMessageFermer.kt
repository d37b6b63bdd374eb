package ca.dalrilio.android.ui

/** Référence à la fin de NouveauMessage, qui ferme la feuille. */
internal class NouveauMessageFermer(private val fermer: () -> Unit) : () -> Unit {
    /**
     * Closing goes through nouveauMessageFinir, the same end path the other sheet actions use.
     */
    override fun invoke() {
        nouveauMessageFinir(fermer)
    }
}
