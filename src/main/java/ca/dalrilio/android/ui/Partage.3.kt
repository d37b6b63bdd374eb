package ca.dalrilio.android.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Partage
import ca.dalrilio.android.t
import kotlinx.coroutines.CoroutineScope

// Content of the share sheet: a header with a close button, then either the
// choice of targets and text, or the follow-up of the sends already started.
@Composable
fun AnimatedVisibilityScope.contenuVisible(
    partage: Partage,
    cibles: List<Cible>?,
    choix: SnapshotStateList<String>,
    texte: MutableState<String>,
    envois: MutableState<List<Cible>>,
    choixActif: Boolean,
    boutonActif: Boolean,
    peutEnvoyer: Boolean,
    scope: CoroutineScope,
    context: Context,
    fermer: () -> Unit,
    ) {
        // clip comes before the background so the fill keeps the rounded top corners; the insets
        // are applied after it so the fill still runs under the navigation bar and keyboard while
        // the content moves up. The empty clickable with no indication consumes taps inside the
        // sheet so they do not reach whatever lies beneath it. The border is added only when its
        // colour is visible, and it uses the clip's shape.
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(0.92f).clip(RoundedCornerShape(topStart = rayon(24.dp), topEnd = rayon(24.dp)))
                .fondFenetre()
                .then(if (P.bordCarte.alpha > 0f) Modifier.border(1.dp, P.bordCarte, RoundedCornerShape(topStart = rayon(24.dp), topEnd = rayon(24.dp))) else Modifier)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .navigationBarsPadding()
                .imePadding()) {
            Box(Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.Center) {
                Box(Modifier.size(36.dp, 4.dp).clip(formePilule).background(P.textePale.copy(alpha = .5f)))
            }
            Row(
                Modifier.fillMaxWidth().padding(start = 18.dp, top = 4.dp, end = 6.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(t("Partager dans Dalrilio"), Modifier.weight(1f), color = P.titre, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // Closing is disabled for as long as boutonActif is true.
                IconButton(fermer, enabled = !boutonActif) { Icon(Icons.Filled.Close, t("Fermer"), tint = P.titre) }
            }
            // A null target list means no send has started yet, so the choice screen is shown.
            // Sending needs at least one chosen target and either some text to send or
            // peutEnvoyer.
            if (cibles == null) Choix(partage, choix, choixActif, texteSaisi(texte), { definirTexte(texte, it) },
                !choix.isEmpty() && (texteAEnvoyer(partage, texte).isNotEmpty() || peutEnvoyer)) { envoyer(choix, peutEnvoyer, envois, scope, context, partage, texte) }
            else Suivi(cibles, onCible = { c ->
                // A connection error restarts the send; otherwise only the failed messages are retried
                if (c.erreurConnexion != null) lancer(scope, peutEnvoyer, context, partage, texte, c)
                else ((Depot.messages[c.conv] ?: emptyList()).let { liste -> c.tmps.filter { id -> liste.any { m -> m.tmpId == id && m.status == "ÉCHEC" } } }).forEach { Depot.reessayer(c.conv, it) }
            }, fermer, boutonActif)
        }
}
