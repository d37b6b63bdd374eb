package ca.dalrilio.android

/**
 * Présence d'un contact : en ligne, ou moment de sa dernière activité (en ms).
 */
data class Presence(val online: Boolean, val lastActive: Long)

/** Au-delà de 24 h, on n'affiche plus d'activité. */
private const val ACTIVITE_MAX_MS = 24L * 3_600_000L

/**
 * Sous-titre de présence d'un contact, ou null s'il n'y a rien à afficher :
 * « Actif maintenant » s'il est en ligne, sinon « Actif il y a N min / h » tant que
 * la dernière activité a moins de 24 h, et rien au-delà. Le temps est toujours
 * ramené à au moins 1 minute pour éviter un « 0 min ».
 */
fun texteActivite(p: Presence, maintenant: Long, anglais: Boolean = ca.dalrilio.android.Langue.anglais): String? {
    if (p.online) return if (anglais) "Active now" else "Actif maintenant"
    // A value of 0 or less means the last activity time is unknown.
    if (p.lastActive <= 0) return null
    val dt = (maintenant - p.lastActive).coerceAtLeast(0)
    if (dt >= ACTIVITE_MAX_MS) return null
    // For example, 90 s shows as 1 min, and 3 h 59 min shows as 3 h because the division rounds
    // down.
    val mins = (dt / 60_000L).coerceAtLeast(1)
    return if (mins < 60) {
        if (anglais) "Active $mins min ago" else "Actif il y a $mins min"
    } else {
        val h = mins / 60
        if (anglais) "Active $h h ago" else "Actif il y a $h h"
    }
}

/** Durée de l'indicateur « en train d'écrire ». */
const val ECRIT_DUREE_MS = 6_000L
