/*
 * Draws one lazy-list row from a LigneGroupes item: a Parent row opens its space by id, an Espace
 * row opens its conversation.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ca.dalrilio.android.LigneGroupes

class LigneItemContent(
    private val items: List<Any>,
    private val choisie: String?,
    private val retiree: (String) -> Unit,
    private val ouvrir: (String) -> Unit,
    private val ouvrirEspace: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // The cast requires a LigneGroupes item at this index; the when covers both variants.
        when (val l = items[idx] as LigneGroupes) {
            is LigneGroupes.Parent -> RangeeParent(l.e, { ouvrirEspace(l.e.id) })
            is LigneGroupes.Espace -> RangeeEspace(l.c, l.c.id == choisie, false, retiree, { ouvrir(l.c.id) })
        }
    }
}
