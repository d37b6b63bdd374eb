/*
 * Declares eight internal steps, whose ordinals follow the listed order, NOUVEAU being 0.
 */
package ca.dalrilio.android.ui

internal enum class EtapeReglage { NOUVEAU, CONFIRMER, ANCIEN, CHANGER, CHANGER_CONFIRMER, DESACTIVER, QUE_FAIRE, CONFIRMER_REMETTRE }
