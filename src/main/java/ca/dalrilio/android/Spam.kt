package ca.dalrilio.android

import org.json.JSONObject

/** Les conversations marquées comme spam (hors conversations privées). */
object Spam {
    val liste: List<Conv>
        get() = (Depot.convs + Depot.archives)
            .filter { Marques.estSpam(it.id) && !Marques.estPrivee(it.id) }
            .distinctBy { it.id } // le dépôt peut les tenir dans les deux listes
            .sortedWith(compareByDescending<Conv> { Marques.spam[it.id] ?: 0L }.thenByDescending { it.time })

    /** Marque comme spam (et envoie un STOP le cas échéant). */
    fun marquer(c: Conv, stop: Boolean) {
        // The STOP goes out before the mark is recorded, and only where stopOffert allows it.
        if (stop && stopOffert(c)) Depot.envoyer(c.id, TEXTE_STOP)
        Marques.marquerSpam(c.id)
    }

    /** Supprime les conversations spam qui peuvent l'être ; rend leur nombre. */
    fun vider(): Int {
        // Conversations that cannot be deleted stay untouched and are not counted.
        val (jetees, _) = aViderSpam(liste)
        jetees.forEach { Depot.supprimer(it.id) }
        return jetees.size
    }
}

const val TEXTE_STOP = "STOP"

fun nettoyerSpam(m: Map<String, Long>): Map<String, Long> =
    m.filter { (k, v) -> k.isNotEmpty() && k.toByteArray(Charsets.UTF_8).size <= 512 && v >= 0 }

fun lireSpam(o: JSONObject): Map<String, Long> {
    val m = HashMap<String, Long>()
    for (id in o.keys()) {
        val v = o.opt(id) as? Number ?: continue
        m[id] = v.toLong()
    }
    return nettoyerSpam(m)
}

/** Un STOP n'est offert au marquage qu'en conversation privée Google (ni groupe ni grande conversation). */
fun stopOffert(id: String, groupe: Boolean, grand: Boolean): Boolean =
    Service.de(id) == Service.GOOGLE && !groupe && !grand

fun stopOffert(c: Conv): Boolean = stopOffert(c.id, c.group, c.large)

fun aViderSpam(l: List<Conv>): Pair<List<Conv>, List<Conv>> {
    val jetees = ArrayList<Conv>()
    val conservees = ArrayList<Conv>()
    for (c in l) {
        if (c.peutSupprimer) jetees.add(c) else conservees.add(c)
    }
    return jetees to conservees
}
