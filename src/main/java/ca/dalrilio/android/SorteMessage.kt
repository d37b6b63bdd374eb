package ca.dalrilio.android

/**
 * Sorte d'un message pour le rendu.
 */
enum class SorteMessage { CODE, PROMO, RDV, ARGENT, AVIS, AUTRE }
