package ca.dalrilio.android

/** Piece MMS : identifiant, type et nom de la partie. */
data class PieceMms(val id: Long, val mime: String, val nom: String)
