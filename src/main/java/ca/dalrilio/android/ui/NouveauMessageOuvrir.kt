package ca.dalrilio.android.ui

import ca.dalrilio.android.Conv

/** Ferme la feuille puis ouvre la conversation existante. */
internal class NouveauMessageOuvrir(
    private val ouvrir: (String) -> Unit,
    private val c: Conv,
    private val fermer: () -> Unit,
) : () -> Unit {
    /**
     * The sheet is finished first, then the existing conversation is opened by its id.
     */
    override fun invoke() {
        nouveauMessageFinir(fermer)
        ouvrir(c.id)
    }
}
