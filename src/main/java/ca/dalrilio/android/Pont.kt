package ca.dalrilio.android

import org.json.JSONObject

/**
 * Contrat d'un pont : commandes JSON envoyees, evenements JSON recus.
 *
 * Deux implementations :
 *   - [PontLocal] : le pont est un processus lance sur ce telephone, qui
 *     parle JSON sur stdin/stdout.
 *   - [PontDistant] : le pont est relaye par le serveur.
 */
interface Pont {
    /** Nom du pont. */
    val nom: String
    /** Envoie une commande au pont. */
    fun envoyer(commande: JSONObject)
    /** Vrai tant que le pont est actif. */
    fun vivant(): Boolean
    /** Demande l'arret propre. */
    fun arreter()
}
