/*
 * Maps a list index to the content type typeDe gives that item.
 */
package ca.dalrilio.android.ui

class ItemTypeLookup(private val typeDe: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = typeDe(items[idx])
}
