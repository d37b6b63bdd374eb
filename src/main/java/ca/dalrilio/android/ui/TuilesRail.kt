/*
 * Immutable pair of a count and a flag, compared by value.
 */
package ca.dalrilio.android.ui

data class TuilesRail(val montres: Int, val plus: Boolean)
