package ca.dalrilio.android

// Les réseaux servis. `cle` est le nom sous lequel ils vont sur le fil ; un nom inconnu
// ne donne aucun réseau.
enum class Service(val titre: String, val court: String, val prefixe: String, val cle: String) {
    /**
     * The empty prefix makes GOOGLE the fallback in de().
     */
    GOOGLE("Google Messages", "Google Messages", "", "google"),
    MESSENGER("Facebook Messenger", "Messenger", "m:", "messenger"),
    INSTAGRAM("Instagram", "Instagram", "i:", "instagram"),
    WHATSAPP("WhatsApp", "WhatsApp", "w:", "whatsapp"),
    SIGNAL("Signal", "Signal", "s:", "signal"),
    X("X", "X", "x:", "x"),
    TELEGRAM("Telegram", "Telegram", "t:", "telegram"),
    BLUESKY("Bluesky", "Bluesky", "b:", "bluesky"),
    DISCORD("Discord", "Discord", "d:", "discord"),
    REDDIT("Reddit", "Reddit", "r:", "reddit"),
    LINKEDIN("LinkedIn", "LinkedIn", "l:", "linkedin");

    // Tout réseau autre que Google
    val meta: Boolean get() = this != GOOGLE

    // Archive native : Google quand les SMS ne sont pas actifs, WhatsApp et Telegram
    val archiveNatif: Boolean get() = this == GOOGLE && !Depot.smsActif || this == WHATSAPP
        || this == TELEGRAM

    // Réseaux joignables seulement par le serveur
    val serveurSeulement: Boolean get() = this == WHATSAPP || this == SIGNAL || this == X
        || this == TELEGRAM || this == BLUESKY || this == DISCORD || this == REDDIT
        || this == LINKEDIN

    // Réseaux où l'on peut chercher un correspondant par nom (tous sauf Google et X)
    val cherchePersonnes: Boolean get() = this == MESSENGER || this == INSTAGRAM || this == WHATSAPP
        || this == SIGNAL || this == TELEGRAM || this == BLUESKY || this == DISCORD
        || this == REDDIT || this == LINKEDIN

    // Réseaux où l'on peut chercher un correspondant par numéro
    val chercheNumeros: Boolean get() = this == GOOGLE || this == WHATSAPP || this == SIGNAL

    // Taille maximale d'une pièce envoyée, en octets
    val limiteEnvoi: Long get() = when (this) {
        // 100 * 1024 * 1024 = 104 857 600 bytes.
        GOOGLE, WHATSAPP, SIGNAL, TELEGRAM -> 100L * 1024 * 1024
        DISCORD -> 10L * 1024 * 1024
        REDDIT -> 100L * 1024 * 1024
        LINKEDIN -> 20L * 1024 * 1024
        else -> 25L * 1024 * 1024
    }

    // Réseaux qui acceptent une pièce : pas Bluesky, ni Google quand les SMS sont actifs
    val fichiers: Boolean get() = this != BLUESKY &&
        (this != GOOGLE || !Depot.smsActif)

    // Une pièce peut être accompagnée d'un texte
    val texteAvecFichier: Boolean get() = meta

    companion object {
        /**
         * Narrower than `meta`, which is true for every network but GOOGLE.
         */
        val META: List<Service> = listOf(MESSENGER, INSTAGRAM)
        val LOCAUX: List<Service> = listOf(GOOGLE, MESSENGER, INSTAGRAM)

        // Le préfixe d'un identifiant dit à quel réseau va une conversation.
        // Aucun préfixe connu = Google.
        private val PREFIXES = Service.entries.filter { it.prefixe.isNotEmpty() }
        /**
         * "w:42" gives WHATSAPP. "42", or any unknown prefix, gives GOOGLE.
         */
        fun de(id: String): Service = PREFIXES.firstOrNull { id.startsWith(it.prefixe) } ?: GOOGLE

        // Le réseau d'un nom tel qu'il est sur le fil. null = inconnu.
        fun deCle(cle: String): Service? = Service.entries.firstOrNull { it.cle == cle }

        /**
         * Unlike de(), an id without a known prefix gives null rather than GOOGLE.
         */
        fun prefixeDe(id: String): Service? = PREFIXES.firstOrNull { id.startsWith(it.prefixe) }

        // Ordonne `parmi` selon les clés de `ordre`, sans rien exclure. Les clés inconnues
        // sont ignorées ; les réseaux absents de `ordre` suivent dans leur ordre d'origine.
        fun ordonnes(ordre: List<String>, parmi: List<Service> = Service.entries): List<Service> {
            val resultat = ArrayList<Service>(parmi.size)
            for (cle in ordre) {
                // Repeated keys and networks missing from `parmi` are skipped. ["signal", "zzz",
                // "google"] gives SIGNAL, GOOGLE, then the rest in enum order.
                deCle(cle)?.let { s -> if (s in parmi && s !in resultat) resultat.add(s) }
            }
            for (s in parmi) {
                if (s !in resultat) resultat.add(s)
            }
            return resultat
        }
    }
}
