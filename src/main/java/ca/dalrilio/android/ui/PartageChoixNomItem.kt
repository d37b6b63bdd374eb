/*
 * Shows the chosen names as a horizontally scrolling row of removable pills. Each name is looked
 * up with Depot.conv: if a conversation is found, its avatar and nomDe are shown, otherwise the
 * raw name. Tapping a pill removes that name from the caller's choix list, so the removal is
 * shared with whoever else reads that list.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.Depot
import ca.dalrilio.android.t

@Composable
internal fun PartageChoixNom(
    noms: List<String>,
    choix: MutableList<String>,
) {
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
    ) {
        items(noms) { nom ->
            val conv = Depot.conv(nom)
            // The whole pill is the tap target. Clip comes before background and clickable, so the
            // fill and the press ripple both keep the pill shape.
            Row(
                modifier = Modifier
                    .clip(formePilule)
                    .background(P.choisi)
                    .clickable { choix.remove(nom) }
                    .padding(start = 4.dp, top = 4.dp, end = 10.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With no conversation, no avatar is drawn, but the 6 dp spacer below still leaves
                // a gap before the text.
                if (conv != null) Avatar(conv, 24.dp)
                Spacer(Modifier.width(6.dp))
                Text(conv?.let { nomDe(it) } ?: nom, color = P.texteFort, fontSize = 13.sp, maxLines = 1)
                Spacer(Modifier.width(4.dp))
                // The close icon is only a visual cue with a content description; the tap itself
                // is handled by the row.
                Icon(
                    Icons.Filled.Close, t("Retirer"),
                    Modifier.size(14.dp), tint = P.textePale,
                )
            }
        }
    }
}
