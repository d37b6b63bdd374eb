/*
 * Flow collector that latches a shared Compose flag once a swipe-to-dismiss box leaves its resting
 * value.
 */
package ca.dalrilio.android.ui

import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Passe `aGlisse` à vrai dès qu'une glisse commence. */
internal class CollecteurGlisse(private val aGlisse: MutableState<Boolean>) : FlowCollector<SwipeToDismissBoxValue> {
    override suspend fun emit(value: SwipeToDismissBoxValue) {
        // The flag is only ever set here, so a later return to Settled leaves it true.
        if (value != SwipeToDismissBoxValue.Settled) aGlisse.value = true
    }
}
