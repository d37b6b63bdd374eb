package ca.dalrilio.android

/** Les groupes automatiques, chacun avec sa clé et ses deux couleurs de fond. */
enum class GroupeAuto(val cle: String, val fond: Long, val fondEga: Long) {
    /**
     * CODES and PROMOS share the same fondEga value.
     */
    CODES("codes", 9133302L, 11141290L),
    PROMOS("promos", 15485081L, 11141290L),
    RDV("rdv", 959977L, 43690L),
    ARGENT("argent", 1483594L, 43520L),
    AVIS("avis", 16096779L, 11162880L);

    /** Titre court. */
    val titre: String get() = when (this) {
        // Unlike the texts in GestesKt, these titles are not passed through t().
        CODES -> "Codes"
        PROMOS -> "Promotions"
        RDV -> "Rendez-vous"
        ARGENT -> "Argent"
        AVIS -> "Avis"
    }

    /** Nom plein : « Codes de vérification » pour les codes, le titre pour les autres. */
    val nomLong: String get() = if (this == CODES) "Codes de vérification" else titre

    /** Ce que le groupe englobe en plus du titre. */
    val precision: String? get() = when (this) {
        // null means the title says enough on its own.
        CODES, PROMOS -> null
        RDV -> "confirmations, rappels"
        ARGENT -> "virements, dépôts, achats, solde, paie"
        AVIS -> "livraisons, factures, alertes"
    }

    /** La phrase pour dire qu'un message n'appartient pas à ce groupe. */
    val pasUn: String get() = when (this) {
        // Like titre, these sentences are returned untranslated.
        CODES -> "Ce n'est pas un code"
        PROMOS -> "Ce n'est pas une promo"
        RDV -> "Ce n'est pas un rendez-vous"
        ARGENT -> "Ce n'est pas de l'argent"
        AVIS -> "Ce n'est pas un avis"
    }
}
