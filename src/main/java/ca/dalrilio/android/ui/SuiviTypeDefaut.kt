/*
 * Content-type function that returns null for any item given.
 */
package ca.dalrilio.android.ui

object SuiviTypeDefaut : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
