/*
 * Flow collector that plays a gesture-threshold haptic pulse for each swipe-to-dismiss box value
 * other than Settled.
 */
package ca.dalrilio.android.ui

import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.flow.FlowCollector

/**
 * Retour haptique dès que la glisse quitte la position de repos.
 */
internal class CollecteurHaptique(private val haptique: HapticFeedback) : FlowCollector<SwipeToDismissBoxValue> {
    override suspend fun emit(value: SwipeToDismissBoxValue) {
        // Fires on every non-Settled value received, not just the first, while Settled stays
        // silent.
        if (value != SwipeToDismissBoxValue.Settled) {
            haptique.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
        }
    }
}
