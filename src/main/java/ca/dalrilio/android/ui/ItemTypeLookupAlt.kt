/*
 * Returns typeDe of items[idx]; an index outside the list throws.
 */
package ca.dalrilio.android.ui

class ItemTypeLookupAlt(private val typeDe: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = typeDe(items[idx])
}
