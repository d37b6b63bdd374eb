package ca.dalrilio.android.ui

/** Clé de l'item à l'index donné. */
class ItemKeyLookup(private val cle: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if idx is outside items; cle gets the item.
     */
    override fun invoke(idx: Int): Any = cle(items[idx])
}
