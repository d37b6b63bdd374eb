package ca.dalrilio.android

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
