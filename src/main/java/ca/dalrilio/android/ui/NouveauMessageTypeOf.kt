package ca.dalrilio.android.ui

/** Type de contenu de l'item à l'index donné. */
class NouveauMessageTypeOf(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    /**
     * i must be within the bounds of items. The type comes from the pair alone.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
