/*
 * Holds two fixed icon composables, each created once as a val of the object and reused. Both pass
 * a t(...) result as their content description.
 */
package ca.dalrilio.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import ca.dalrilio.android.t

// Icons of the share screen, kept as shared instances
object ComposableSingletonsPartage {
    internal val `lambda$_549067395`: @Composable () -> Unit = {
      Icon(Icons.Filled.Close, t("Fermer"), tint = P.icone)
    }
    /**
     * Tinted with P.accent, unlike the close icon, which uses P.icone.
     */
    internal val `lambda$889963265`: @Composable () -> Unit = {
      Icon(Icons.Filled.Refresh, t("Réessayer"), tint = P.accent)
    }
}
