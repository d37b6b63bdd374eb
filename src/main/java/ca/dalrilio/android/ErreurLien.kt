package ca.dalrilio.android

import java.io.IOException

/** Erreur de liaison, avec les drapeaux [empreinte] et [refus]. */
class ErreurLien(
    message: String,
    val empreinte: Boolean = false,
    val refus: Boolean = false,
) : IOException(message)
