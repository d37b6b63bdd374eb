/*
 * Packages a call to filPlusAncien as a no-argument function object, holding all eight arguments
 * so the call can be passed around and run later.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import ca.dalrilio.android.Msg
import kotlinx.coroutines.CoroutineScope

class FilPlusAncien(private val resultats: List<String>, private val id: String, private val q: String, private val courant: MutableState<String>, private val liste: List<Msg>, private val scope: CoroutineScope, private val etat: LazyListState, private val attendPlus: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Every invoke reuses the same captured arguments.
        filPlusAncien(resultats, id, q, courant, liste, scope, etat, attendPlus)
    }
}
