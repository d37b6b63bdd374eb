/*
 * Content-type function that ignores its item and always returns null.
 */
package ca.dalrilio.android.ui

object ItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
