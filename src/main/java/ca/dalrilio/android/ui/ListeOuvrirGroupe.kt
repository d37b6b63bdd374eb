/*
 * Stores the GroupeAuto of one box row into the groupeOuvert state when invoked.
 */
package ca.dalrilio.android.ui

import androidx.compose.runtime.MutableState

import ca.dalrilio.android.GroupeAuto
import ca.dalrilio.android.LigneBoite

internal class ListeOuvrirGroupe(
    private val boite: LigneBoite,
    private val groupeOuvert: MutableState<GroupeAuto?>,
) : () -> Unit {
    override operator fun invoke() {
        // boite must be a LigneBoite.Rangee; any other variant makes this cast throw
        // ClassCastException.
        this.groupeOuvert.value = (this.boite as LigneBoite.Rangee).groupe
    }
}
