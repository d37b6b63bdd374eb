/*
 * Immutable value holding three Boolean flags, an expediteur, and sortes, compared field by field.
 */
package ca.dalrilio.android

data class EntreeGroupe(
    val sms: Boolean,
    val expediteur: SorteExpediteur,
    val exclue: Boolean,
    val jAiEcrit: Boolean,
    val sortes: List<SorteMessage>,
)
