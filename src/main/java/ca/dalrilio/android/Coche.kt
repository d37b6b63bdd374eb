package ca.dalrilio.android

/** État de coche d'un message (✓ envoyé · ✓✓ distribué · ✓✓ lu). */
enum class Coche { AUCUNE, ENVOI, ENVOYE, DISTRIBUE, LU, ECHEC }
