package ca.dalrilio.android

/**
 * Un lien accompagné de son empreinte et de son nonce.
 */
internal class Accueil(
    val lien: Lien,
    val empreinte: String,
    val nonce: String,
)
