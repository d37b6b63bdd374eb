package ca.dalrilio.android

import kotlin.text.Charsets
import org.json.JSONObject

// Fonctions pures, sans contexte Android.

// Son joué à la réception d'un message. "aucun" coupe le son ; toute valeur
// inconnue revient à "bulle".
fun jeuSons(j: String?): String = when (j) {
    "aucun", "bois", "verre", "bulle" -> j
    else -> "bulle"
}

// Durées (en jours) proposées pour cacher les conversations inactives. Le 0 est
// la valeur par défaut : ne rien cacher.
val CACHER_APRES_JOURS = intArrayOf(0, 7, 15, 30, 60, 90, 182, 365)

// Filtre et borne la liste des services de notification : texte non vide,
// jusqu'à 32 services, dédoublonnés, et repli sur "tout" si la liste est vide
// ou contient déjà "tout".
fun servicesNotes(l: List<String>): List<String> {
    // Filtering comes before distinct and take, so the 32 are the first 32 unique valid names.
    // Unlike the order list, names are not trimmed here.
    val nets = l.filter { it.isNotEmpty() && it.toByteArray(Charsets.UTF_8).size <= 32 }
        .distinct().take(32)
    // One "tout" anywhere replaces the whole list with just "tout".
    return if (nets.isEmpty() || "tout" in nets) listOf("tout") else nets
}

// Nettoie une liste d'ordre des services : rognage, non-vides, <= 32 octets,
// dédoublonnée, bornée à 32, mais sans imposer "tout" (un ordre vide reste vide).
fun nettoyerOrdreServices(l: List<String>): List<String> =
    l.map { it.trim() }
        .filter { it.isNotEmpty() && it.toByteArray(Charsets.UTF_8).size <= 32 }
        .distinct().take(32)

// Réduit un mot à au plus [max] octets en UTF-8 sans jamais couper un caractère
// en deux. Si le mot tient déjà, il est rendu tel quel.
fun bornerOctets(s: String, max: Int): String {
    if (s.toByteArray(Charsets.UTF_8).size <= max) return s
    var total = 0
    var fin = 0
    var i = 0
    while (i < s.length) {
        val cp = s.codePointAt(i)
        // Bytes are counted per code point, so a surrogate pair counts 4 and is never split.
        // Example: "aé" with max 2 gives "a" (1 + 2 > 2).
        val n = String(Character.toChars(cp)).toByteArray(Charsets.UTF_8).size
        if (total + n > max) break
        total += n
        i += Character.charCount(cp)
        fin = i
    }
    return s.substring(0, fin)
}

// Validation du champ "format musique" : reprend artiste | genre | titre, et par
// défaut artiste pour tout ce qui est manquant ou inconnu.
fun formatMusique(f: String?): String = when (f) {
    "artiste", "genre", "titre" -> f
    else -> "artiste"
}

// Nombre maximal de stories ouvertes conservées dans le cache. Au-delà, les plus
// anciennes sont écartées en premier.
const val STORIES_OUVERTES_MAX = 2000

// Durée de rétention (en ms) des stories ouvertes dans le cache.
const val STORIES_OUVERTES_DUREE = 172_800_000L // 48 h

// Plafond du nombre d'émojis conservés pour le rangement automatique des groupes.
const val GROUPE_AUTO_MAX = 16

// Plafond du nombre de réactions rapides (barre du long-appui).
const val EMOJI_RAPIDE_MAX = 32

// Nettoie le cache des stories ouvertes : retire les entrées expirées ou à clé
// invalide, puis borne le nombre d'entrées à [STORIES_OUVERTES_MAX] en gardant
// les plus récentes.
fun nettoyerStoriesOuvertes(
    m: Map<String, Long>,
    maintenant: Long = System.currentTimeMillis(),
): Map<String, Long> {
    // An entry is kept only if strictly newer than now minus 172,800,000 ms (48 h).
    val exp = maintenant - STORIES_OUVERTES_DUREE
    val valides = m.filter { it.key.isNotEmpty() && it.key.toByteArray(Charsets.UTF_8).size <= 512 && it.value > exp }
    if (valides.size <= STORIES_OUVERTES_MAX) return valides
    // When over the cap, the newest timestamps are kept.
    return valides.entries.sortedByDescending { it.value }.take(STORIES_OUVERTES_MAX)
        .associate { it.key to it.value }
}

// Fusionne deux caches d'ouvertes : union de leurs clés, et pour chaque clé
// commune la valeur la plus récente l'emporte.
fun unirStoriesOuvertes(
    a: Map<String, Long>,
    b: Map<String, Long>,
    maintenant: Long = System.currentTimeMillis(),
): Map<String, Long> {
    val r = HashMap(b)
    for ((id, t) in a) {
        // A missing key counts as 0, and only a strictly greater time replaces b's. On a tie, b's
        // value is kept.
        if (t > (r[id] ?: 0L)) r[id] = t
    }
    return nettoyerStoriesOuvertes(r, maintenant)
}

// Borne un nombre de jours : toute valeur hors de 0..3650 (corrompue ou
// malveillante) revient à 0.
fun bornerJours(j: Int): Int = if (j in 0..3650) j else 0

// Le plafond d'âge s'applique-t-il à cette conversation ? Oui si un jours >= 1 est
// réglé, que la conv n'est ni épinglée ni non lue, et qu'elle est restée inactive
// plus que le délai.
fun tropAncienne(tempsMs: Long, nonLue: Boolean, epinglee: Boolean, jours: Int, maintenantMs: Long): Boolean =
    jours > 0 && !epinglee && !nonLue && tempsMs > 0 && (maintenantMs - tempsMs) > jours * 86_400_000L

// Lit le cache des ouvertes depuis un JSONObject { clé: epoch_ms }.
fun lireStoriesOuvertes(o: JSONObject): Map<String, Long> {
    val m = HashMap<String, Long>()
    val it = o.keys()
    while (it.hasNext()) {
        val id = it.next()
        val v = o.opt(id)
        // Non-numeric values are skipped, and fractional numbers are truncated by toLong.
        if (v is Number) m[id] = v.toLong()
    }
    return nettoyerStoriesOuvertes(m)
}
