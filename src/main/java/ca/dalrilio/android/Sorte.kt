/*
 * Holds chat type values as compile-time string constants, one per kind, for comparison without
 * repeating literals.
 */
package ca.dalrilio.android

// Types de chat de l'API.
object Sorte {
    const val CANAL = "channel"
    const val DIFFUSION = "broadcast"
    /**
     * CHAINE holds "newsletter", while "channel" belongs to CANAL.
     */
    const val CHAINE = "newsletter"
    const val GROUPE_COMMUNAUTE = "community_group"
    const val DISCUSSION_COMMUNAUTE = "community_chat"
    const val COMMUNAUTE = "community"
    const val SUPERGROUPE = "supergroup"
    const val SERVEUR = "server"
}
