package ca.dalrilio.android

/** États possibles de la connexion au pont. */
enum class Etat(private val fr: String) {
    DEMARRAGE("Démarrage"), NON_ASSOCIE("Non connecté"), ASSOCIATION("Association"), CONNEXION("Connexion…"),
    PRET("Connecté"), TELEPHONE_HORS_LIGNE("Téléphone hors ligne"), RECONNEXION("Reconnexion…"), ARRETE("Pont arrêté");

    /**
     * Translated on each read through t, never cached.
     */
    val texte get() = t(fr)
    /**
     * True for every state after pairing, including offline and reconnecting; false for startup,
     * unpaired, pairing and stopped.
     */
    val associe get() = this == CONNEXION || this == PRET || this == TELEPHONE_HORS_LIGNE || this == RECONNEXION

    companion object {
        /** L'état nommé par `s` (ex. "pairing"), sinon le précédent. */
        fun de(s: String, avant: Etat) = when (s) {
            "pairing" -> ASSOCIATION; "connecting" -> CONNEXION; "ready" -> PRET
            "phone_offline" -> TELEPHONE_HORS_LIGNE; "reconnecting" -> RECONNEXION; "unpaired" -> NON_ASSOCIE
            else -> avant
        }
    }
}
