/*
 * Maps a list index to the content type of the Cible there.
 */
package ca.dalrilio.android.ui

class SuiviType(
    private val contentType: (Cible) -> Any?,
    private val items: List<Cible>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
