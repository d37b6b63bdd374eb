package ca.dalrilio.android.ui

import androidx.compose.runtime.DisposableEffectResult
import ca.dalrilio.android.Depot

/**
 * Compose calls dispose when the effect leaves composition or its keys change.
 */
class FilDisposable(private val id: String) : DisposableEffectResult {
    override fun dispose() {
        // Only clear the open thread if it is still this one.
        if (Depot.ouverte == id) {
            Depot.ouverte = null
        }
    }
}
