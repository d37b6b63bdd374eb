@file:JvmName("RegroupementAutoKt")

package ca.dalrilio.android

/** Dernier code reçu (hors message envoyé) d'un groupe. */
fun dernierCode(membres: List<Conv>): Pair<Conv, String>? =
    membres.sortedByDescending { it.time }
        .firstNotNullOfOrNull { c -> if (c.fromMe) null else codeVerification(c.preview)?.let { c to it } }

/**
 * Répartit l'accueil : [nbEpingles] épinglées en haut, puis tout le reste (catégories
 * regroupées + non classées) trié par activité, la plus fraîche dessus. Une catégorie compte
 * à la position de sa conversation la plus récente ; les CODES peuvent être placés en tête
 * selon [codesEnHaut].
 */
fun repartir(
    visibles: List<Conv>,
    nbEpingles: Int,
    maintenant: Long,
    groupeDe: (Conv) -> GroupeAuto?,
): List<LigneBoite> {
    val epinglees = visibles.take(nbEpingles).map { LigneBoite.Conversation(it) }
    val reste = visibles.drop(nbEpingles)
    // Keeps categories in the order their first member appears.
    val categories = LinkedHashMap<GroupeAuto, MutableList<Conv>>()
    val elements = mutableListOf<Pair<Long, LigneBoite>>()
    for (c in reste) {
        val g = groupeDe(c)
        if (g == null) elements += c.time to (LigneBoite.Conversation(c) as LigneBoite)
        else categories.getOrPut(g) { mutableListOf() } += c
    }
    for ((g, membres) in categories) {
        val heureCode = if (g == GroupeAuto.CODES) dernierCode(membres)?.first?.time ?: 0L else 0L
        // Long.MAX_VALUE puts CODES above everything. With no received code, heureCode is 0.
        val cle = if (g == GroupeAuto.CODES && codesEnHaut(heureCode, maintenant)) Long.MAX_VALUE
        else membres.maxOf { it.time }
        elements += cle to (LigneBoite.Rangee(g, membres.sortedByDescending { it.time }) as LigneBoite)
    }
    // The sort is stable, so on equal times the unclassified conversations come before the
    // categories.
    return epinglees + elements.sortedByDescending { it.first }.map { it.second }
}
