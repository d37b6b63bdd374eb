/*
 * Packages a call to filPlusRecent as a no-argument function object, holding its five arguments so
 * the call can be passed around and run later.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import ca.dalrilio.android.Msg
import kotlinx.coroutines.CoroutineScope

class FilPlusRecent(private val resultats: List<String>, private val courant: MutableState<String>, private val liste: List<Msg>, private val scope: CoroutineScope, private val etat: LazyListState) : () -> Unit {
    override fun invoke() {
        filPlusRecent(resultats, courant, liste, scope, etat)
    }
}
