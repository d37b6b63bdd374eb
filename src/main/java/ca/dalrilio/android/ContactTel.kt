package ca.dalrilio.android

// Un contact du répertoire téléphone
data class ContactTel(
    val id: Long,
    val nom: String,
    val numeros: List<NumeroTel>,
    val photo: String?,
    val grande: String?
)
