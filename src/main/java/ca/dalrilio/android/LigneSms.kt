package ca.dalrilio.android

// Un SMS/MMS de votre téléphone Android, converti pour le pont.
data class LigneSms(
    val id: Long,
    val thread: Long,
    val adresse: String,     // numéro de l'autre côté de la conversation
    val corps: String,
    val date: Long,          // ms depuis l'epoch
    val type: Int,           // 1 reçu, 2 envoyé, etc.
    val statut: Int,
)
