/*
 * Mute durations with display labels and lengths in milliseconds. echeance adds the length to the
 * given time, e.g. HEURE from 1_000 gives 3_601_000, while TOUJOURS returns 0.
 */
package ca.dalrilio.android

enum class DureeSourdine(val libelle: String, private val ms: Long) {
    HEURE("Pendant 1 heure", 3_600_000L),
    HUIT_HEURES("Pendant 8 heures", 28_800_000L),
    JOUR("Pendant 24 heures", 86_400_000L),
    SEMAINE("Pendant 1 semaine", 604_800_000L),
    TOUJOURS("Jusqu'\u00e0 ce que je la r\u00e9active", 0L);

    /** Fin de la sourdine ; 0 = sans échéance. */
    fun echeance(maintenant: Long): Long {
        if (ms == 0L) return 0L
        return maintenant + ms
    }
}
