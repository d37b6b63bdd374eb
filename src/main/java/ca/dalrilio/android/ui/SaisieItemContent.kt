/*
 * Renders the lazy-list row at an index by showing items[index] with VignetteAEnvoyer, whose
 * callback removes that Uri from the shared pieces list.
 */
package ca.dalrilio.android.ui

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SaisieItemContent(
    private val items: List<Uri>,
    private val pieces: SnapshotStateList<Uri>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val uri = items[index]
        // Keyed on pieces and uri, the same lambda is reused across recompositions until either
        // changes.
        val action: () -> Unit = remember(pieces, uri) { { pieces.remove(uri) } }
        VignetteAEnvoyer(uri = uri, onEnvoyer = action)
    }
}
