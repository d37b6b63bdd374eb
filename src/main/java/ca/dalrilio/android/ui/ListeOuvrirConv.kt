/*
 * Binds one Conv's id to the ouvrir callback as a no-argument action.
 */
package ca.dalrilio.android.ui

import ca.dalrilio.android.Conv

internal class ListeOuvrirConv(
    private val ouvrir: (String) -> Unit,
    private val conv: Conv,
) : () -> Unit {
    override operator fun invoke() = ouvrir(this.conv.id)
}
