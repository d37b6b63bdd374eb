package ca.dalrilio.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.R
import ca.dalrilio.android.t

// Ligne indiquant combien de conversations plus anciennes sont cachées,
// suivie d'un lien « Afficher ».
@Composable
private fun LigneAnciennes(count: Int, onAfficher: () -> Unit) {
    // Only the singular phrase is translated whole; otherwise the count is prepended to one fixed
    // translated phrase, so every count, including 0, shares that key. For example, 3 gives "3
    // conversations plus anciennes cachées".
    val s = if (count == 1) t("1 conversation plus ancienne cachée")
            else "$count ${t("conversations plus anciennes cachées")}"
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The " · " separator stays outside t(), so translations never carry it.
        Text("$s · ", color = P.textePale, fontSize = 13.sp)
        // Padding follows clickable, so the 4 dp is inside the touch area.
        Text(t("Afficher"), color = P.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable(onClick = onAfficher).padding(vertical = 4.dp))
    }
}

// Volet affiché tant qu'aucune conversation n'est choisie.
@Composable
private fun VoletVide() {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The null description leaves the icon out of accessibility; the text below carries the
        // meaning.
        Icon(painterResource(R.drawable.ic_notif), null, modifier = Modifier.size(72.dp), tint = P.choisi)
        Spacer(Modifier.size(14.dp))
        Text(t("Choisissez une conversation"), color = P.textePale, fontSize = 15.sp)
    }
}
