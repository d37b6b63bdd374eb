package ca.dalrilio.android

/** Une lecture musicale repérée sur une session média active.
 *  [balado] signale un épisode de balado plutôt qu'une chanson. */
data class Ecoute(
    val titre: String,
    val artiste: String,
    val emission: String = "",
    val balado: Boolean = false,
) {
    /** Clé de regroupement selon le format ("titre" ou, sinon, l'artiste).
     *  Les baladodiffusions sont préfixées par un micro pour ne jamais
     *  fusionner avec une chanson du même "artiste" (émission). */
    fun cle(format: String): String {
        // The NUL separator keeps title and artist apart, so two different pairs only share a key
        // if a field itself contains NUL.
        if (format == "titre") return "$titre\u0000$artiste"
        if (balado) {
            val base = emission.ifEmpty { artiste }
            return "🎙\u0000$base"
        }
        return artiste
    }
}
