package ca.dalrilio.android

/** Un espace de la liste et ses salons, avec son éventuel salon de tête. */
data class EspaceParent(
    val service: Service,
    val parent: String,
    val nom: String,
    val salons: List<Conv>,
    val tete: Conv? = null,
) {
    val id: String get() = service.prefixe + parent
    val tous: List<Conv> get() = listOfNotNull(tete) + salons
    /**
     * A single server-kind salon, head included, makes the whole space a server.
     */
    val generique: String get() = if (tous.any { it.kind == "server" }) "Serveur" else "Communauté"
    val nonLus: Int get() = tous.count { it.unread }
    val mentions: Int get() = tous.sumOf { it.mentions }
    /**
     * An empty space with no head and no salons gets time 0.
     */
    val temps: Long get() = tous.maxOfOrNull { it.time } ?: 0L
}
