package ca.dalrilio.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.t

/** Champ texte sur fond rond, icône à gauche, bouton effacer à droite. */
@Composable
private fun Champ(texte: String, changer: (String) -> Unit, indice: String, lignes: Int,
                  icone: ImageVector?) {
    // The padding before champRond is the outer margin and the padding after it is the space
    // inside the rounded background, so swapping them changes the layout.
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp)
        .champRond().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The spacer sits inside the check so a field without an icon has no leading gap.
        if (icone != null) {
            Icon(icone, contentDescription = null, tint = P.textePale, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        // The weight takes the leftover width, which keeps the clear button pinned to the right
        // edge.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The hint is stacked under the field in the same Box and is shown only while the text
            // is empty.
            if (texte.isEmpty()) Text(indice, color = P.textePale, fontSize = 15.sp, maxLines = 1)
            // lignes must be at least 1, and a value of 1 forces a single line.
            BasicTextField(value = texte, onValueChange = changer,
                textStyle = TextStyle(color = P.texteFort, fontSize = 15.sp, fontFamily = P.police),
                cursorBrush = SolidColor(P.accent),
                singleLine = lignes == 1, maxLines = lignes,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                modifier = Modifier.fillMaxWidth())
        }
        // Clearing sends "" through changer, so the caller's state is what empties the field.
        if (texte.isNotEmpty()) {
            Icon(Icons.Filled.Close, contentDescription = t("Effacer"), tint = P.textePale,
                modifier = Modifier.size(18.dp).clickable { changer("") })
        }
    }
}

/** Carte d'avis (triangle). */
@Composable
private fun Avis(texte: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp)
        .carte(14.dp, P.danger.copy(alpha = 0.14f), P.danger.copy(alpha = 0.5f))
        .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Warning, contentDescription = null, tint = P.danger,
            modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(texte, color = P.texteFort, fontSize = 13.sp)
    }
}
