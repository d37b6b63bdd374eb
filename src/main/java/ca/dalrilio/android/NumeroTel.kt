package ca.dalrilio.android

/** Un numéro de téléphone d'un contact : [brut] tel que reçu, [chiffres],
 *  [cle], [e164] (null si indéterminable) et [mobile]. */
data class NumeroTel(
    val brut: String,
    val chiffres: String,
    val cle: String,
    val e164: String?,
    val mobile: Boolean
)
