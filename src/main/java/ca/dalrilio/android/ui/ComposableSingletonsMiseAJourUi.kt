/*
 * Holds three fixed row-scoped composables, each showing one text label. Each is a val of an
 * object, so it is created once and the same instance is shared by every caller.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ca.dalrilio.android.t

// Button contents of the update screen, kept as shared instances
object ComposableSingletonsMiseAJourUi {
    internal val `lambda$175751120`: @Composable RowScope.() -> Unit = {
      Text(
        text = t("Annuler"),
        color = P.texte
      )
    }
    internal val `lambda$_258578109`: @Composable RowScope.() -> Unit = {
      Text(
        text = t("Plus tard"),
        color = P.texte
      )
    }
    /**
     * Colored with P.texteFort, while the two other labels use P.texte.
     */
    internal val `lambda$622563803`: @Composable RowScope.() -> Unit = {
      Text(
        text = t("Chercher une mise à jour"),
        color = P.texteFort
      )
    }
}
