package ca.dalrilio.android

/**
 * Le contact ciblé.
 *
 * - **Existant** : un contact du répertoire, avec son identifiant et son nom.
 * - **Nouveau** : un numéro, avec un compte facultatif.
 * - **SansNumero** : aucun numéro.
 */
sealed class CibleContact {
    data class Existant(val contactId: Long, val nom: String) : CibleContact()

    /** `compte` : le nom d'utilisateur, facultatif. */
    data class Nouveau(val numero: String, val compte: String?) : CibleContact()
    /**
     * As a data object it carries no state; every use refers to the same single instance.
     */
    data object SansNumero : CibleContact()
}
