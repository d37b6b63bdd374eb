/*
 * Key function returning null for every item, whatever its value.
 */
package ca.dalrilio.android.ui

object ItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
