/*
 * Forwards the given Piece to Depot.telecharger, callable from a coroutine.
 */
package ca.dalrilio.android.ui

import ca.dalrilio.android.Depot
import ca.dalrilio.android.Piece

suspend fun telechargerPiece(p: Piece) {
    Depot.telecharger(p)
}
