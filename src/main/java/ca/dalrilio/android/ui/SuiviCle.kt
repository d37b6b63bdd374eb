/*
 * Maps a list index to the key of the Cible there.
 */
package ca.dalrilio.android.ui

class SuiviCle(
    private val key: (Cible) -> Any,
    private val items: List<Cible>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
