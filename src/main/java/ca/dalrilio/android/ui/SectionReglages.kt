package ca.dalrilio.android.ui

/** Les sections de l'écran Réglages ; `null` = la liste des sections. */
enum class SectionReglages {
    COMPTES, SERVEUR, MCP, APPARENCE, LANGUE, AFFICHAGE, SERVICES, GESTES, SONS, NOTES,
    ARCHIVES, PRIVE, CONTACTS, SMS, SPAM, APROPOS
}
