/*
 * Maps a list index to the key cle computes for that item.
 */
package ca.dalrilio.android.ui

class ItemKeyLookupAlt(private val cle: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(idx: Int): Any = cle(items[idx])
}
