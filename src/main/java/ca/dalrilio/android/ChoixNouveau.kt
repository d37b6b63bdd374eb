package ca.dalrilio.android

/**
 * Le choix du dialogue Nouveau.
 *
 * - **verrou** : le premier membre sélectionné pose le service ; les autres ne sont offerts
 *   que sur cette puce.
 * - **groupe** : la coche groupe ; la décocher retire tous les membres choisis.
 */
data class ChoixNouveau(
    val filtre: Service? = null,
    val groupe: Boolean = false,
    val choisis: List<Pair<String, String>> = emptyList(), // id préfixé + nom
    val sms: Boolean = false, // le toggle du dialogue : importe pour les groupes Google
) {
    /** Le groupe est-il possible sur cette puce, selon le toggle SMS courant ? */
    fun creeGroupes(s: Service) = creeGroupes(s, sms)

    /** Le service du premier membre choisi : les suivants doivent être du même service. */
    val verrou: Service? get() = choisis.firstOrNull()?.let { Service.de(it.first) }

    /** Une puce est permise s'il n'y a pas de verrou, ou si c'est celle du verrou. */
    fun pucePermise(s: Service) = verrou == null || s == verrou

    /** Nouveau filtre : refusé si la puce diffère du verrou ; un groupe que la nouvelle puce
     *  ne porte pas est décoché et vidé. */
    fun avecFiltre(s: Service): ChoixNouveau {
        // A chip other than the lock's is ignored, and the same instance comes back with the
        // filter unchanged.
        if (!pucePermise(s)) return this
        val n = copy(filtre = s)
        // This is checked against the new chip: if that chip can't carry groups, the checkbox is
        // cleared along with its members.
        return if (n.groupe && !n.groupeOffert) n.copy(groupe = false, choisis = emptyList()) else n
    }

    /** La coche groupe existe-t-elle pour ce choix ? Seulement si le filtre porte les groupes. */
    val groupeOffert get() = filtre?.let { creeGroupes(it) } ?: false

    /** La coche : décocher vide les membres ; cocher n'est possible que si le groupe est offert. */
    fun basculerGroupe(): ChoixNouveau =
        when {
            // Unchecking always empties choisis, so chosen members never outlive group mode.
            groupe -> copy(groupe = false, choisis = emptyList())
            groupeOffert -> copy(groupe = true)
            else -> this
        }

    fun estChoisi(id: String) = choisis.any { it.first == id }

    /** Un tap sur une ligne : en retire le membre, ou l'ajoute s'il est permis (50 au plus). */
    fun basculer(id: String, nom: String): ChoixNouveau {
        // Removal is tested first, so a member can always be dropped, even at the cap or after the
        // SMS toggle changes.
        if (estChoisi(id)) return copy(choisis = choisis.filterNot { it.first == id })
        val s = Service.de(id)
        // Group ids are never accepted as members, and a 51st tap is ignored. Adding a member also
        // moves the filter to that member's service.
        return if (!idGroupe(id) && creeGroupes(s) &&
            (verrou == null || verrou == s) && choisis.size < 50
        ) copy(filtre = s, choisis = choisis + (id to nom))
        else this
    }

    /**
     * Une ligne se montre-t-elle à l'écran ? La puce filtre, et en mode groupe seules les
     * lignes dont le service porte les groupes restent — voir [creeGroupes].
     */
    fun montre(s: Service) = (filtre == null || filtre == s) && (!groupe || creeGroupes(s))

    /** Les membres, sans leur préfixe. */
    val membres: List<String> get() = choisis.map { (id, _) -> id.removePrefix(Service.de(id).prefixe) }

    /** Assez de monde pour un groupe ? */
    val pret get() = groupe && choisis.size >= 2

    companion object {
        /**
         * Le service porte-t-il les groupes ? Jamais X, Bluesky, Reddit ni LinkedIn ;
         * Google seulement hors SMS.
         */
        fun creeGroupes(s: Service, sms: Boolean): Boolean =
            s != Service.X && s != Service.BLUESKY && s != Service.REDDIT &&
                s != Service.LINKEDIN && (s != Service.GOOGLE || !sms)

        /** Le service nomme-t-il ses groupes ? Instagram, non. */
        fun nommeGroupes(s: Service): Boolean = s != Service.INSTAGRAM

        /**
         * La conversation est-elle un groupe, de par son identifiant ?
         *
         * - **WhatsApp** : `…@g.us`, `…@newsletter` ou `…@broadcast`.
         * - **Signal** : 44 caractères, sans `-`, et ne commençant pas par `+`.
         * - **Telegram** : commence par `g` ou `c`.
         *
         * Les autres services : jamais.
         */
        fun idGroupe(id: String): Boolean {
            val s = Service.de(id)
            // The tests run on the id without its prefix, so the prefix never counts toward
            // Signal's 44 characters.
            val nu = id.removePrefix(s.prefixe)
            return when (s) {
                Service.WHATSAPP ->
                    nu.endsWith("@g.us") || nu.endsWith("@newsletter") ||
                        nu.endsWith("@broadcast")
                Service.SIGNAL ->
                    nu.length == 44 && '-' !in nu && !nu.startsWith("+")
                Service.TELEGRAM ->
                    nu.startsWith("g") || nu.startsWith("c")
                else -> false
            }
        }
    }
}
