package ca.dalrilio.android

/** Vérification d'une adresse : code et empreinte. */
data class Verification(val adresse: String, val code: String, val empreinte: String, val codeVerification: String) {
    // Ni le code ni le code de vérification n'apparaissent dans le texte.
    override fun toString(): String = "Verification(adresse=$adresse, empreinte=$empreinte)"
}
