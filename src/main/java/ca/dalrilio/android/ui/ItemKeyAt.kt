/*
 * Turns a per-item key function into a key lookup by list index.
 */
package ca.dalrilio.android.ui

fun itemKeys(items: List<Any?>, key: (Any?) -> Any?): (Int) -> Any? = { index -> key(items[index]) }
