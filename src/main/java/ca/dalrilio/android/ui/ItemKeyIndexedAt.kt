/*
 * Turns an index-and-item key function into a lookup by index only.
 */
package ca.dalrilio.android.ui

fun keyIndexed(items: List<Any?>, key: (index: Int, item: Any?) -> Any?): (Int) -> Any? = { index -> key(index, items[index]) }
