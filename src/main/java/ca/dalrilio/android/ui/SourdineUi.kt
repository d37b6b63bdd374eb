/*
 * Builds the mute controls on top of the shared mute state held in Marques. texteSourdine and
 * basculerSourdine apply the same test, so a button's label always matches what pressing it does.
 * When nothing is muted, basculerSourdine calls the caller's ouvrir callback, which can show
 * FenetreSourdine. That dialog writes a chosen deadline for every id through
 * Marques.poserSourdine. IconeSourdine reads the same state to show the icon and prunes the entry
 * once its deadline has passed.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.dalrilio.android.DureeSourdine
import ca.dalrilio.android.Marques
import ca.dalrilio.android.t

import kotlinx.coroutines.delay

/** Libellé du bouton « Mettre en sourdine… » : réactivation si au moins un élément est déjà en sourdine. */
fun texteSourdine(ids: Collection<String>): String =
    if (ids.any { Marques.enSourdine(it) }) t("Réactiver les notifications") else t("Mettre en sourdine…")

/** Réactive si déjà en sourdine, sinon ouvre le choix de durée. */
fun basculerSourdine(ids: Collection<String>, ouvrir: () -> Unit) {
    // A single muted id is enough to send the whole collection to poserSourdine with a null
    // deadline, including ids that were not muted.
    if (ids.any { Marques.enSourdine(it) }) Marques.poserSourdine(ids, null) else ouvrir()
}

/** Petite icône « en sourdine » ; la sourdine échue est élaguée à son échéance. */
@Composable
fun IconeSourdine(id: String, taille: Dp, teinte: Color = P.textePale, modifier: Modifier = Modifier) {
    // Two separate checks apply: an id with no map entry returns here, and an id whose entry
    // exists but is not currently muted returns on the next line, so no icon is drawn.
    val jusqua = Marques.sourdine[id] ?: return
    if (!Marques.enSourdine(id)) return
    // Only a positive deadline schedules pruning. The effect is keyed on id and deadline, so
    // changing the deadline cancels the old wait and starts a new one.
    if (jusqua > 0) LaunchedEffect(id, jusqua) {
        // The remaining time is clamped to zero, then 500 ms are added so the check runs just
        // after expiry. For example, a deadline 3000 ms away waits 3500 ms; one already past waits
        // 500 ms.
        delay((jusqua - System.currentTimeMillis()).coerceAtLeast(0L) + 500)
        Marques.elaguerSourdine()
    }
    Icon(Icones.sourdine, contentDescription = t("En sourdine"), modifier = modifier.size(taille), tint = teinte)
}

/** Choix de la durée de mise en sourdine (fenêtre). */
@Composable
fun FenetreSourdine(ids: Collection<String>, nom: String, fermer: () -> Unit) {
    // Dismissing or pressing OK only closes the dialog; a duration is applied only by tapping a
    // row.
    AlertDialog(
        onDismissRequest = fermer,
        confirmButton = { TextButton(onClick = fermer, shape = formeBouton) { Text(t("OK")) } },
        title = {
            Column {
                Text(t("Mettre en sourdine"), color = P.texteFort, fontWeight = FontWeight.Bold)
                Text(
                    nom, color = P.textePale, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    t("Les messages arrivent comme d'habitude, sans notification."),
                    color = P.textePale, fontSize = 13.sp,
                    modifier = Modifier.padding(start = 8.dp, end = 8.dp, bottom = 6.dp),
                )
                DureeSourdine.entries.forEach { d ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clip(forme(12.dp))
                            .clickable { Marques.poserSourdine(ids, d.echeance(System.currentTimeMillis())); fermer() }
                            .padding(horizontal = 8.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier.size(34.dp).clip(formeRonde).border(1.dp, P.traitFin, formeRonde),
                            contentAlignment = Alignment.Center,
                        ) {
                            // TOUJOURS gets the mute icon and every other duration a clock. The
                            // description is null because the text beside the icon labels the row.
                            Icon(
                                if (d == DureeSourdine.TOUJOURS) Icones.sourdine else Icones.horloge,
                                null, Modifier.size(18.dp), tint = P.texte,
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        Text(t(d.libelle), color = P.texteFort, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        },
        containerColor = P.menu,
    )
}
