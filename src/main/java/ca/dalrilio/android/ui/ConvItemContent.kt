/*
 * Draws the Conv row at a lazy-list index, wiring its open and removal callbacks.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ca.dalrilio.android.Conv

class ConvItemContent(
    private val items: List<Any>,
    private val choisie: String?,
    private val retiree: (String) -> Unit,
    private val ouvrir: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val conv = items[idx] as Conv
        // Highlighted only when choisie is non-null and matches conv.id.
        RangeeSalon(conv, conv.id == choisie, retiree, { ouvrir(conv.id) })
    }
}
