package ca.dalrilio.android

/**
 * Présence d'un contact : en ligne, ou moment de sa dernière activité (en ms).
 */
data class Presence(val online: Boolean, val lastActive: Long)
