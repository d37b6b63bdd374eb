package ca.dalrilio.android

/** Un participant en train d'écrire. */
data class Ecrit(val nom: String, val depuis: Long)
