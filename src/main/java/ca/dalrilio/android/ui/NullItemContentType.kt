package ca.dalrilio.android.ui

/** Type de contenu par défaut d'un élément de liste : aucun. */
fun emptyContent(): (Any?) -> Any? = { null }
