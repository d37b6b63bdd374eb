/*
 * Maps a list index to its item's key; an index outside items throws.
 */
package ca.dalrilio.android.ui

fun rawItemKeys(items: List<Any?>, key: (Any?) -> Any?): (Int) -> Any? = { index -> key(items[index]) }
