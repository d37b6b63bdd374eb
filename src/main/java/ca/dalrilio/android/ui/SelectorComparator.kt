/*
 * Builds a comparator that orders values by a selector's nullable Comparable result, so nulls come
 * first.
 */
package ca.dalrilio.android.ui

fun <T> compareBy(selector: (T) -> Comparable<*>?): java.util.Comparator<T> =
    java.util.Comparator { a, b -> compareValues(selector(a), selector(b)) }
