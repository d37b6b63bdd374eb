package ca.dalrilio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.dalrilio.android.Conv
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Etat
import ca.dalrilio.android.t

// One row of the share list: the avatar, the conversation name, the service logo with its
// status line, and the selection mark. A refused row is dimmed and cannot be clicked.
@Composable
private fun LigneConv(c: Conv, choisie: Boolean, refusee: Boolean, basculer: () -> Unit) = Row(Modifier.fillMaxWidth().background(if (choisie) P.choisi else Color.Transparent).clickable(enabled = !refusee, onClick = basculer).padding(horizontal = 16.dp, vertical = 8.dp).alpha(if (refusee) 0.55f else 1f), verticalAlignment = Alignment.CenterVertically) {
  Avatar(c, taille = 46.dp)
  Spacer(Modifier.width(12.dp))
  // The weight gives the text column all leftover width, so long names ellipsize and the selection
  // mark stays at the right edge.
  Column(Modifier.weight(1f)) {
    Text(nomDe(c), color = P.texteFort, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    Row(verticalAlignment = Alignment.CenterVertically) {
      LogoService(c.service, taille = 14.dp)
      Spacer(Modifier.width(6.dp))
      // State is looked up per service, so rows sharing a service show the same status.
      val etat = Depot.etat(c.service)
      // Refusal takes priority over the service state, so a refused row never shows its state.
      // Otherwise any state other than PRET is appended after a middle dot, and a ready service
      // shows only its short name.
      val (txt, col) = if (refusee) Pair(String.format(t("%s ne prend pas les fichiers"), c.service.court), P.danger)
                       else if (etat != Etat.PRET) Pair(c.service.court + " · " + etat.texte, P.textePale)
                       else Pair(c.service.court, P.textePale)
      Text(txt, color = col, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
  }
  Spacer(Modifier.width(10.dp))
  CochePartage(choisie, refusee)
}
