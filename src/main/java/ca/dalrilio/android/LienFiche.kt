package ca.dalrilio.android

/** Cible d'un lien dans une fiche. */
enum class LienFiche {
    ANCRE,
    MAIN,
    NUMERO,
}
