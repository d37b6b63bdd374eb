/*
 * Declares four internal steps, whose ordinals follow the listed order, ATTENTE being 0.
 */
package ca.dalrilio.android.ui

internal enum class Etape { ATTENTE, ENVOI, ENVOYE, ECHEC }
