package ca.dalrilio.android.ui

import androidx.compose.runtime.MutableState

internal class ListeOuvrirReglages9(
    private val sectionReglages: MutableState<SectionReglages?>,
    private val pile: MutableState<List<Ecran>>,
) : (SectionReglages?) -> Unit {
    /**
     * A null section is handed to ouvrirReglages unchanged, not filtered out here.
     */
    override operator fun invoke(it: SectionReglages?) = ouvrirReglages(this.sectionReglages, this.pile, it)
}
