/*
 * Content-type function that returns null for every item.
 */
package ca.dalrilio.android.ui

object NouveauMessageNoContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
