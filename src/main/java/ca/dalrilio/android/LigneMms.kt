package ca.dalrilio.android

/** Un MMS : en-tête et pièces. */
data class LigneMms(
    val id: Long,
    val thread: Long,
    val dateSec: Long,
    val boite: Int,
    val de: String,
    val texte: String,
    val pieces: List<PieceMms>,
)
