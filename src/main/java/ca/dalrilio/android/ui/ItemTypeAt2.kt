/*
 * Looks up content type by index; an index outside items throws.
 */
package ca.dalrilio.android.ui

fun rawItemTypes(items: List<Any?>, contentType: (Any?) -> Any?): (Int) -> Any? = { index -> contentType(items[index]) }
