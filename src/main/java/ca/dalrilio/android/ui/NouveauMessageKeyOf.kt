package ca.dalrilio.android.ui

/** Clé de l'item à l'index donné. */
class NouveauMessageKeyOf(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    /**
     * i must be within the bounds of items. The key comes from the pair alone.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
