package ca.dalrilio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.t

/** Pastille ronde : coche sur le dégradé quand choisie, sinon un simple contour. */
@Composable
private fun CochePartage(choisie: Boolean, refusee: Boolean) {
    // The clip comes before background so the gradient fill is round.
    val taille = Modifier.size(24.dp).clip(formeRonde)
    if (choisie) {
        Box(taille.background(P.degrade), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Check, t("Choisie"), modifier = Modifier.size(18.dp),
                tint = P.surAccent)
        }
    } else {
        // Only an unchosen dot shows the refused state, as a fainter outline. A chosen dot shows
        // the check whatever the value of refusee.
        Box(taille.border(2.dp, if (refusee) P.traitFin else P.textePale, formeRonde))
    }
}

/** Gros bouton : icône suivie du libellé. Grisé quand l'action n'est pas permise. */
@Composable
private fun GrosBouton(libelle: String, icone: ImageVector, actif: Boolean, onClick: () -> Unit) {
    val forme = forme(26.dp)
    // Modifier order matters: the outer padding is a margin outside the clip, background and touch
    // area, while the inner padding falls inside them and widens the tap target. The 52dp minimum
    // includes that inner padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .heightIn(min = 52.dp)
            .clip(forme)
            .let { m -> if (actif) m.background(P.degrade) else m.background(P.champ) }
            .clickable(enabled = actif, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // There is no content description because the label text beside it already names the
        // action.
        Icon(icone, null, modifier = Modifier.size(20.dp),
            tint = if (actif) P.surAccent else P.textePale)
        Spacer(Modifier.width(10.dp))
        Text(libelle,
            color = if (actif) P.surAccent else P.textePale,
            fontSize = 16.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
