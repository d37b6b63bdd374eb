package ca.dalrilio.android

/** Une conversation va dans la boîte de réception si ce n'est pas un espace (groupe). */
fun dansBoiteDeReception(c: Conv): Boolean = !c.large

/** Demande-t-on l'attention sur ce message (mention du nom ou réponse à soi) ? */
fun demandeAttention(m: Msg): Boolean = !m.fromMe && (m.mentionsMe || m.replyToMe)

/** Notifie-t-on cet arrivant ? Pas dans un espace. [c] null = une conversation
 *  inconnue, qu'on notifie. */
fun notifierMessage(c: Conv?, m: Msg): Boolean = c == null || !c.large

/**
 * Both names go through plier before comparing, so the order follows plier's form of each name,
 * not the raw strings.
 */
private fun parNom(nomA: String, nomB: String) = plier(nomA).compareTo(plier(nomB))

/**
 * Les espaces parents d'un service, dans l'ordre d'arrivée : les espaces sont regroupés
 * par parent, avec l'espace parent lui-même (s'il est connu) mis à part des enfants.
 */
fun parents(service: Service, convs: List<Conv>): List<EspaceParent> {
    // distinctBy keeps the first conversation for each id, so a duplicate is never counted twice
    // as a child.
    val groupes = convs.filter { it.large && it.service == service }.distinctBy { it.id }
    // Only spaces with a declared parent form groups, in the order their first child appears. A
    // parent space itself has an empty parent and is looked up separately as tete.
    val parParent = groupes.filter { it.parent.isNotEmpty() }.groupBy { it.parent }
    return parParent.map { (cle, enfants) ->
        val tete = groupes.firstOrNull { it.id == service.prefixe + cle && it.parent.isEmpty() }
        // Le nom : celui donné par un enfant, sinon celui de l'espace parent, sinon vide.
        val nom = enfants.firstOrNull { it.parentName.isNotEmpty() }?.parentName
            ?: tete?.name?.takeIf { it.isNotEmpty() }
            ?: groupes.firstOrNull { it.id == service.prefixe + cle }?.name
            ?: ""
        // The children exclude tete. tete is null when the parent space is unknown or declares its
        // own parent.
        EspaceParent(service, cle, nom, enfants.filter { it.id != tete?.id }, tete)
    }
}

/** Les espaces parents de tous les services présents parmi les espaces. */
fun tousLesParents(convs: List<Conv>): List<EspaceParent> =
    convs.filter { it.large }.map { it.service }.distinct().flatMap { parents(it, convs) }

/** L'espace parent d'identifiant [id], s'il existe. */
fun parentDe(id: String, convs: List<Conv>): EspaceParent? =
    parents(Service.de(id), convs).firstOrNull { it.id == id }

/** L'identifiant de l'espace parent de [c] : son parent déclaré, ou [c] lui-même s'il a
 *  des enfants ; null sinon. */
fun espaceDe(c: Conv, convs: List<Conv>): String? {
    if (!c.large) return null
    // The parent key is stored without the service prefix. For example, prefix "p" and parent "7"
    // give "p7".
    if (c.parent.isNotEmpty()) return c.service.prefixe + c.parent
    val cle = c.id.removePrefix(c.service.prefixe)
    // With no declared parent, a space counts as a parent only if some space of the same service
    // names its key as parent.
    return if (convs.any { it.large && it.service == c.service && it.parent == cle }) c.id else null
}

/** Les salons, rangés par section (sans section d'abord, puis par le plus petit ordre de
 *  section, puis par nom), puis par position dans la section, puis par nom. */
fun rangerSalons(salons: List<Conv>): List<Pair<String, List<Conv>>> {
    val parOrdre = compareBy<Conv> { it.order }.thenComparator { a, b -> parNom(a.name, b.name) }
    val bySection = salons.groupBy { it.section }
    fun ordreSections(sa: String, sb: String): Int = when {
        sa.isEmpty() && sb.isEmpty() -> 0
        sa.isEmpty() -> -1
        sb.isEmpty() -> 1
        else -> {
            // sa and sb always come from bySection's keys. A section ranks by the smallest
            // sectionOrder among its salons; ties fall back to the folded section name.
            val ca = bySection[sa]!!.minOf { it.sectionOrder }
            val cb = bySection[sb]!!.minOf { it.sectionOrder }
            if (ca != cb) ca.compareTo(cb) else parNom(sa, sb)
        }
    }
    // Salons with an empty section name come first.
    return bySection.keys.sortedWith { a, b -> ordreSections(a, b) }
        .map { it to bySection[it]!!.sortedWith(parOrdre) }
}

/** Groupes et espaces mêlés sous une icône de service, le plus RÉCEMMENT ACTIFS en
 *  haut (temps du dernier message ; à égalité, l'ordre d'origine, le sort étant stable). */
fun lignesService(service: Service, convs: List<Conv>): List<LigneGroupes> {
    val groupes = convs.filter { it.large && it.service == service }.distinctBy { it.id }
    if (groupes.isEmpty()) return emptyList()
    val parentsDuService = parents(service, groupes)
    // Every id already shown under a parent, whether head or child, is left out of the lone rows,
    // so each space appears once.
    val rattaches = parentsDuService.flatMap { g -> g.tous.map { it.id } }.toMutableSet()
    return (parentsDuService.map<EspaceParent, LigneGroupes> { LigneGroupes.Parent(it) } +
            groupes.filter { it.id !in rattaches }.map { LigneGroupes.Espace(it) })
        .sortedByDescending { it.temps }
}

/** Le badge d'un service : le nombre de ses espaces non lus (les DM n'y sont pas comptés). */
fun espacesNonLus(service: Service, convs: List<Conv>): Int =
    convs.count { it.large && it.service == service && it.unread }

/** Les espaces à marquer lus en masse : non-lus ET mentions, hors salles privées.
 *  [parent] restreint à un parent et ses sous-groupes, null vise tout le service. */
fun aMarquerLus(service: Service, convs: List<Conv>, parent: String? = null,
                privee: (String) -> Boolean = { false }): List<Conv> =
    convs.filter {
        // parent is a full id. A child's parent key gets the service prefix added before the
        // comparison.
        it.large && it.service == service && (it.unread || it.mentions > 0) && !privee(it.id) &&
            (parent == null || it.id == parent ||
                (it.parent.isNotEmpty() && it.service.prefixe + it.parent == parent))
    }.distinctBy { it.id }
