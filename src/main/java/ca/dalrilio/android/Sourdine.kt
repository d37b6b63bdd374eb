package ca.dalrilio.android

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.json.JSONObject

// ===== Sourdine d'une conversation =====
// Échéance en epoch millis (0 = sans échéance, jusqu'à réactivation).
private val JOURS_FR = listOf("lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche")
private val JOURS_EN = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
private val MOIS_FR = listOf("janv.", "févr.", "mars", "avr.", "mai", "juin", "juil.", "août", "sept.", "oct.", "nov.", "déc.")
private val MOIS_EN = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

/** Le silence est actif : une échéance (non expirée) ou le silence sans échéance. */
fun sourdineActive(s: Map<String, Long>, id: String, maintenant: Long): Boolean = s[id]?.let { it == 0L || it > maintenant } ?: false

/** Ne garde que les entrées valides : id non vide d'au plus 512 octets, sourdine sans échéance ou encore future. */
fun nettoyerSourdine(m: Map<String, Long>, maintenant: Long = System.currentTimeMillis()): Map<String, Long> =
    m.filter { (k, v) ->
        k.isNotEmpty() && k.toByteArray(Charsets.UTF_8).size <= 512 &&
            (v == 0L /* sans échéance, conservée jusqu'à réactivation */ || v > maintenant)
    }

/** Lit le registre persistant (objet JSON id → échéance), nettoyé selon l'intégrité. */
fun lireSourdine(o: JSONObject): Map<String, Long> {
    val m = HashMap<String, Long>()
    for (id in o.keys()) {
        // Non-numeric values are skipped; fractional numbers are truncated by toLong.
        val v = o.opt(id) as? Number ?: continue
        m[id] = v.toLong()
    }
    return nettoyerSourdine(m)
}

/** Échéance effective parmi des conversations silencieuses : 0 si l'une est intemporelle, sinon la plus tardive. Null si aucune n'est en sourdine active. */
fun echeanceSourdine(s: Map<String, Long>, ids: Collection<String>, maintenant: Long = System.currentTimeMillis()): Long? {
    // Expired deadlines are dropped first so they never count toward the result.
    val valeurs = ids.filter { sourdineActive(s, it, maintenant) }.mapNotNull { s[it] }
    if (valeurs.isEmpty()) return null
    // Zero outranks every timestamp; otherwise the latest wins, e.g. 1000 and 5000 give 5000.
    return if (valeurs.contains(0L)) 0L /* sans échéance : dure jusqu'à réactivation */ else valeurs.max()
}

fun notificationPermise(conv: String, maintenant: Long = System.currentTimeMillis()): Boolean =
    notificationPermiseDans(Marques.spam, Marques.sourdine, conv, maintenant)

fun notificationPermiseDans(spam: Map<String, Long>, sourdine: Map<String, Long>, conv: String, maintenant: Long): Boolean =
    conv !in spam && !sourdineActive(sourdine, conv, maintenant)

/** Libellé sous le nom d'une conversation ; pur et déterministe. `fin` = null : sourdine sans échéance. */
fun libelleSourdineA(fin: LocalDateTime?, maintenant: LocalDateTime, en: Boolean): String {
    if (fin == null) return if (en) "Muted" else "En sourdine"
    val heure24 = fin.hour
    val minute = "%02d".format(fin.minute)
    // Counts calendar dates, not 24-hour spans: from 23:00 to 01:00 the next day gives 1, so the
    // label says tomorrow.
    val jours = ChronoUnit.DAYS.between(maintenant.toLocalDate(), fin.toLocalDate())
    // dayOfWeek runs from 1 (Monday) to 7 (Sunday), so subtracting 1 indexes the Monday-first day
    // lists.
    val indexJour = fin.dayOfWeek.value - 1
    if (en) {
        // Hour 0 becomes 12 AM and hour 13 becomes 1 PM.
        val h12 = heure24 % 12
        val h = "${if (h12 == 0) 12 else h12}:$minute ${if (heure24 < 12) "AM" else "PM"}"
        return when {
            jours == 0L -> "Muted until $h"
            jours == 1L -> "Muted until tomorrow $h"
            // Two to six days ahead shows the weekday; seven or more, or a date already past,
            // falls through to month and day.
            jours in 2..6 -> "Muted until ${JOURS_EN[indexJour]} $h"
            else -> "Muted until ${MOIS_EN[fin.monthValue - 1]} ${fin.dayOfMonth}, $h"
        }
    }
    val h24 = "$heure24 h $minute"
    return when {
        jours == 0L -> "En sourdine jusqu'à $h24"
        jours == 1L -> "En sourdine jusqu'à demain $h24"
        jours in 2..6 -> "En sourdine jusqu'à ${JOURS_FR[indexJour]} $h24"
        else -> "En sourdine jusqu'au ${if (fin.dayOfMonth == 1) "1er" else fin.dayOfMonth} ${MOIS_FR[fin.monthValue - 1]} $h24"
    }
}

/** Libellé selon la langue de l'interface pour une échéance (epoch millis, 0 = sans). */
fun libelleSourdine(echeance: Long): String {
    val zone = ZoneId.systemDefault()
    // Any non-positive deadline is shown as muted with no end.
    val fin = if (echeance > 0) LocalDateTime.ofInstant(Instant.ofEpochMilli(echeance), zone) else null
    return libelleSourdineA(fin, LocalDateTime.now(zone), Langue.anglais)
}
