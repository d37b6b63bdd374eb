package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ca.dalrilio.android.t

/* Composables-lambdas singletons de l'écran SourdineUi. */

internal val lambdaSourdineAnnuler: @Composable RowScope.() -> Unit = {
            Text(t("Annuler"), color = P.texte)
        }
