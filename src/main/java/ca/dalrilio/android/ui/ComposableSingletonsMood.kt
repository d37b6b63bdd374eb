/*
 * Defines two fixed mood-choice labels as values of a singleton object, so each is built once and
 * shared by all callers.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.dalrilio.android.t

// Mood choice labels, kept as shared instances
object ComposableSingletonsMood {
    internal val `lambda$966332493`: @Composable () -> Unit = {
      Text(
        text = t("Aucun"),
        modifier = Modifier.padding(horizontal = 8.dp),
        color = P.texteFort,
        fontSize = 14.sp
      )
    }
    /**
     * Uses the same 8 dp horizontal padding, P.texteFort color and 14 sp size as the label above,
     * so the two choices match.
     */
    internal val `lambda$_955881418`: @Composable () -> Unit = {
      Text(
        text = t("Autre…"),
        modifier = Modifier.padding(horizontal = 8.dp),
        color = P.texteFort,
        fontSize = 14.sp
      )
    }
}
