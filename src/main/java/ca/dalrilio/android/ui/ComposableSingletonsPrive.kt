/*
 * Holds four composable lambdas, each drawing one line of button text in a RowScope slot.
 * composableLambdaInstance builds each one once, so callers share the same instance.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import ca.dalrilio.android.t

// Button contents used by Prive.kt, created once and shared.
internal object ComposableSingletonsPrive {
    /**
     * Same text and colour as the last lambda, but a separate instance with its own key.
     */
    internal val `lambda$1369159460` = composableLambdaInstance(1369159460, false, @Composable { scope: RowScope ->
        Text(text = t("Annuler"), color = P.texte)
    })

    internal val `lambda$1719178675` = composableLambdaInstance(1719178675, false, @Composable { scope: RowScope ->
        Text(text = t("Fermer"), color = P.accent)
    })

    /**
     * This is the only label here drawn with P.danger.
     */
    internal val `lambda$_1115048110` = composableLambdaInstance(-1115048110, false, @Composable { scope: RowScope ->
        Text(text = t("Les garder cachées"), color = P.danger)
    })

    internal val `lambda$1158929911` = composableLambdaInstance(1158929911, false, @Composable { scope: RowScope ->
        Text(text = t("Annuler"), color = P.texte)
    })
}
