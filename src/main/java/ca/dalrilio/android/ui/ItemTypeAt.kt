/*
 * Maps each list index to the content type computed for its item.
 */
package ca.dalrilio.android.ui

fun itemTypes(items: List<Any?>, contentType: (Any?) -> Any?): (Int) -> Any? = { index -> contentType(items[index]) }
