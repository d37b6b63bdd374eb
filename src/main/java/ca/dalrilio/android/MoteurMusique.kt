package ca.dalrilio.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * Moteur de publication musicale. Reçoit des échantillons de lecture et renvoie
 * des actions de publication : l'absence (20 min) et la limite de publication
 * (15 min) sont gérées ici. L'instant courant est passé en paramètre.
 */
class MoteurMusique {
    /** Instant de la dernière lecture observée. */
    var derniereLecture = 0L
    /** Instant du dernier pas (pour mesurer sa durée ; 0 au départ). */
    private var dernierPas = 0L
    private val echantillons = ArrayDeque<Triple<Long, String, Long>>()  // (t, clé, durée ms)
    private val ecoutes = HashMap<String, Ecoute>()
    var texteMusical: String? = null
    var dernierePublication = 0L

    companion object {
        /** Durée maximale comptée pour un pas, et fenêtres de publication et d'absence (ms). */
        const val MAX_PAS = 2 * 60_000L
        const val QUINZE_MIN = 15 * 60_000L
        const val VINGT_MIN = 20 * 60_000L
    }

    sealed class Action {
        data class Publier(val texte: String) : Action()
        object Effacer : Action()
    }

    /** Le top 1 de la fenêtre des 15 dernières minutes (durée lue cumulée). */
    private fun retenue(maintenant: Long): Ecoute? {
        // Samples are in time order, so pruning from the front is enough. A sample exactly 15 min
        // old is already dropped.
        while (echantillons.isNotEmpty() && maintenant - echantillons.first().first >= QUINZE_MIN) echantillons.removeFirst()
        val secondes = HashMap<String, Long>()
        echantillons.forEach { (_, cle, dur) -> secondes[cle] = (secondes[cle] ?: 0L) + dur }
        // Listens no longer in the window are forgotten, which keeps memory bounded.
        ecoutes.keys.retainAll(secondes.keys)
        val cleTop = secondes.maxByOrNull { it.value }?.key ?: return null
        return ecoutes[cleTop]
    }

    /**
     * Un pas d'analyse.
     * @param maintenant instant courant en ms
     * @param lecture l'Écoute en cours, ou null si rien ne joue
     * @param format format de la clé d'écoute
     * @param actuelleMusicale le texte musical affiché est déjà l'actuel
     * @param peutPublier la publication est permise
     * @param texte produit le texte à publier à la demande, ou null
     */
    fun pas(
        maintenant: Long,
        lecture: Ecoute?,
        format: String,
        actuelleMusicale: Boolean,
        peutPublier: Boolean,
        texte: (Ecoute) -> String?,
    ): Action? {
        // The first step counts as zero. Gaps are clamped to 0..2 min, so a backwards clock or a
        // long pause cannot dominate the top.
        val duree = if (dernierPas == 0L) 0L else (maintenant - dernierPas).coerceIn(0L, MAX_PAS)
        dernierPas = maintenant
        return if (lecture != null) {
            derniereLecture = maintenant
            val cle = lecture.cle(format)
            // A minimum of 1000 ms makes every sample count, even the first one.
            echantillons.add(Triple(maintenant, cle, duree.coerceAtLeast(1000L)))
            ecoutes[cle] = lecture
            val retenue = retenue(maintenant) ?: lecture
            // Samples are still recorded when publishing is not allowed, so the top stays current.
            if (!peutPublier) return null
            // After a publication, nothing is published for 15 min, even if the track changes. The
            // first publication is always allowed.
            val dansFenetre = dernierePublication == 0L || maintenant - dernierePublication >= QUINZE_MIN
            if (!dansFenetre) return null
            val txt = texte(retenue) ?: return null
            if (txt == texteMusical && actuelleMusicale) return null   // déjà à jour
            texteMusical = txt
            dernierePublication = maintenant
            Action.Publier(txt)
        } else if (texteMusical != null && derniereLecture != 0L && maintenant - derniereLecture >= VINGT_MIN) {
            texteMusical = null
            echantillons.clear()
            ecoutes.clear()
            Action.Effacer
        } else null
    }
}

// Moteur musical : textes de statut, genres, notes.

// Genre anglais (tags MusicBrainz) → genre français précédé de son article.
private val GENRES_FR = mapOf(
    "rock" to "du rock", "pop" to "de la pop", "hip hop" to "du hip-hop", "hip-hop" to "du hip-hop",
    "rap" to "du rap", "jazz" to "du jazz", "electronic" to "de l'électro", "electronica" to "de l'électro",
    "electro" to "de l'électro", "edm" to "de l'électro", "dance" to "de la dance", "classical" to "du classique",
    "metal" to "du metal", "heavy metal" to "du metal", "country" to "du country", "r&b" to "du R&B",
    "rnb" to "du R&B", "rhythm and blues" to "du R&B", "contemporary r&b" to "du R&B", "folk" to "du folk",
    "punk" to "du punk", "punk rock" to "du punk", "blues" to "du blues",
    "reggae" to "du reggae", "soul" to "de la soul", "funk" to "du funk",
    "indie" to "de l'indie", "indie rock" to "du rock indé", "indie pop" to "de la pop indé",
    "alternative rock" to "du rock alternatif", "alternative" to "du rock alternatif", "house" to "de la house",
    "techno" to "de la techno", "disco" to "du disco", "latin" to "de la musique latine",
    "k-pop" to "de la K-pop", "soundtrack" to "une trame sonore", "ambient" to "de l'ambient",
    "gospel" to "du gospel", "chanson" to "de la chanson", "french pop" to "de la pop française",
    "synth-pop" to "de la synthpop", "synthpop" to "de la synthpop", "grunge" to "du grunge",
    "emo" to "de l'emo", "trap" to "de la trap", "drum and bass" to "du drum and bass",
    "dubstep" to "du dubstep", "lo-fi" to "du lo-fi"
)

// Tronque à « max » points de code Unicode, ajoute « … » si coupé.
fun tronquerNote(s: String, max: Int): String {
    val n = s.codePointCount(0, s.length)
    if (n <= max) return s
    // A max of 1, 0 or a negative value still returns the single ellipsis rather than an empty
    // string.
    if (max <= 1) return "…"
    // Keeping max - 1 code points leaves room for the ellipsis, so the result is at most max code
    // points. For example, "Bonjour" with max 5 gives "Bonj…". Counting code points keeps emoji
    // surrogate pairs whole.
    val coupure = s.offsetByCodePoints(0, max - 1)
    return s.substring(0, coupure).trimEnd() + "…"
}

fun longueurNote(s: String): Int = s.codePointCount(0, s.length)

// Texte du statut quand l'écoute est de la musique ou un podcast, selon le format choisi.
fun texteMusique(e: Ecoute, format: String, genre: String?, anglais: Boolean, limite: Int): String {
    val icone = if (e.balado) "🎙️" else "🎵"
    val artisteOuEmission = if (e.balado) e.emission.ifEmpty { e.artiste } else e.artiste
    val texte = when {
        format == "titre" ->
            icone + " " + e.titre + (if (artisteOuEmission.isNotEmpty()) " — $artisteOuEmission" else "")
        // Podcasts ignore the genre and get a fixed text.
        format == "genre" && e.balado ->
            if (anglais) "🎙️ Listening to a podcast" else "🎙️ Écoute un podcast"
        format == "genre" && !genre.isNullOrEmpty() ->
            if (anglais) "🎵 Listening to ${genreAnglais(genre)}!" else "🎵 Écoute ${genreFrancais(genre)} !"
        else -> {
            // With no artist or show, the title becomes the subject.
            val sujet = artisteOuEmission.ifEmpty { e.titre }
            if (anglais) "$icone Listening to $sujet" else "$icone Écoute $sujet"
        }
    }
    return tronquerNote(texte, limite)
}

private fun genreFrancais(g: String): String {
    val clef = g.trim().lowercase()
    GENRES_FR[clef]?.let { return it }
    // Repli : voyelle → « de l' », sinon « du » + le genre tel quel.
    val premiere = clef.firstOrNull()
    // The check uses the lowercased key, but the text keeps g as given. For example, "Ska" gives
    // "du Ska".
    return if (premiere != null && premiere in "aeiouyéèêàh") "de l'$g" else "du $g"
}

private fun genreAnglais(g: String): String {
    val k = g.trim().lowercase()
    return when (k) {
        "r&b", "rnb", "rhythm and blues", "contemporary r&b" -> "R&B"
        "k-pop" -> "K-pop"
        "hip hop" -> "hip-hop"
        else -> k
    }
}

// Tag le plus compté du premier artiste d'une réponse MusicBrainz → genre anglais.
fun genreMusicBrainz(json: String): String? {
    return try {
        val o = JSONObject(json)
        val tags: JSONArray = o.optJSONArray("artists")?.optJSONObject(0)?.optJSONArray("tags") ?: return null
        // Starting at Int.MIN_VALUE lets a tag with a zero or negative count still win. The strict
        // > keeps the first tag on ties.
        var meilleur: String? = null; var meilleurCompte = Int.MIN_VALUE
        for (i in 0 until tags.length()) {
            val t = tags.optJSONObject(i) ?: continue
            val nom = t.optString("name", "").trim()
            val c = t.optInt("count", 0)
            if (nom.isNotEmpty() && c > meilleurCompte) { meilleurCompte = c; meilleur = nom }
        }
        meilleur
    } catch (e: Exception) { null }
}

// Bascule un service dans la liste de notes.
// « tout » = absence de restriction ; on ne peut pas tout décocher (reste inchangé).
fun basculerNotesService(actuel: List<String>, cle: String, compatibles: List<String>): List<String> {
    // "tout" is expanded to the compatible services first, so unticking one removes it from the
    // full set.
    val partant = if (actuel == listOf("tout")) compatibles else actuel   // « Tout » = tout ouvrir
    val nouvelle = if (partant.contains(cle)) partant - cle else partant + cle
    // If the toggle would empty the list, the previous list is returned, so the last service can't
    // be unticked.
    return nouvelle.ifEmpty { actuel }   // jamais de liste vide
}

// Construit l'Ecoute depuis une lecture Spotify : un épisode → balado (album = émission),
// une piste → musique. Null si rien n'a de titre ni d'artiste.
fun ecouteSpotify(titre: String?, artiste: String?, album: String?, idMedia: String?): Ecoute? {
    val t = titre?.trim() ?: ""
    val a = artiste?.trim() ?: ""
    if (t.isEmpty() && a.isEmpty()) return null
    // Any media id containing "episode" in any case marks a podcast.
    val balado = idMedia?.contains("episode", ignoreCase = true) == true
    return Ecoute(
        titre = t,
        artiste = a,
        // Spotify : l'« emission » d'un épisode = son album, sinon l'artiste.
        emission = if (balado) album?.trim()?.ifEmpty { a } ?: a else "",
        balado = balado
    )
}
