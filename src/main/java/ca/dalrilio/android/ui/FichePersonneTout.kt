package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.t

// Contenu de la puce « Tout » de FichePersonne.kt ; la couleur est fournie par la puce.

internal val fichePersonneTout: @Composable RowScope.(Color) -> Unit = { color ->
    Text(t("Tout"), color = color, fontSize = 14.sp)
}
