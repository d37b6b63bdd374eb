package ca.dalrilio.android

/** Un groupe : ses membres et les suggestions de fusion, chacune avec sa raison. */
data class Groupe(
    val membres: List<Pair<String, LienFiche>>,
    val suggestions: List<Pair<String, Raison>>,
) {
    /**
     * Keeps member order, duplicates included.
     */
    val ids: List<String> get() = membres.map { it.first }
}
