package ca.dalrilio.android

// Un correspondant
data class ContactTrouve(
    val nom: String,
    val numero: String,
    val envoi: String,
    val cle: String,
    val photo: String?    // peut être null
)
