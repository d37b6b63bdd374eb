package ca.dalrilio.android.ui

/** Type de contenu par défaut d'un élément indexé : aucun. */
fun types(items: List<Any?>): (Int) -> Any? = { index ->
    items[index]
    null
}
