package ca.dalrilio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.t
import kotlinx.coroutines.delay

/** Suivi de l'envoi de chaque cible. */
@Composable
private fun ColumnScope.Suivi(
    cibles: List<Cible>,
    reessayer: (Cible) -> Unit,
    fermer: () -> Unit,
    copieEnCours: Boolean,
) {
    val etapes = cibles.map { etape(it) }
    val tousEnvoyes = etapes.all { it == Etape.ENVOYE }
    val echec = etapes.any { it == Etape.ECHEC }
    // ATTENTE and ENVOI both count as pending, so failure and retry wait until every target has
    // settled.
    val enCours = etapes.any { it == Etape.ATTENTE || it == Etape.ENVOI }

    // Succès total → on referme tout seul.
    LaunchedEffect(tousEnvoyes) {
        if (tousEnvoyes) { delay(900); fermer() }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(modifier = Modifier.size(64.dp), contentAlignment = Alignment.Center) {
            // Order matters: full success wins, then any pending target shows the spinner even if
            // others already failed. The warning shows only once nothing is pending.
            when {
                tousEnvoyes -> Box(
                    modifier = Modifier.size(64.dp).clip(formeRonde).background(P.succes),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Check, contentDescription = null,
                        modifier = Modifier.size(40.dp), tint = androidx.compose.ui.graphics.Color.White)
                }
                enCours -> CircularProgressIndicator(
                    modifier = Modifier.size(48.dp), color = P.accent,
                )
                else -> Box(
                    modifier = Modifier.size(64.dp).clip(formeRonde).background(P.danger),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Warning, contentDescription = null,
                        modifier = Modifier.size(36.dp), tint = androidx.compose.ui.graphics.Color.White)
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            text = when {
                tousEnvoyes -> t("Envoyé")
                enCours -> t("Envoi en cours…")
                else -> t("Échec de l'envoi")
            },
            color = P.titre,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    // weight(1f) lets the list take only the leftover height, keeping the hint and buttons below
    // it on screen. This is why Suivi extends ColumnScope.
    LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
        // Keys must be unique, so two cibles sharing the same conv make LazyColumn throw.
        items(cibles.size, key = { cibles[it].conv }) { i ->
            val c = cibles[i]
            val e = etape(c)
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                    when (e) {
                        Etape.ENVOYE -> Box(
                            modifier = Modifier.size(20.dp).clip(formeRonde).background(P.succes),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Filled.Check, contentDescription = null,
                                modifier = Modifier.size(14.dp), tint = androidx.compose.ui.graphics.Color.White)
                        }
                        Etape.ECHEC -> Box(
                            modifier = Modifier.size(20.dp).clip(formeRonde).background(P.danger),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Filled.Warning, contentDescription = null,
                                modifier = Modifier.size(14.dp), tint = androidx.compose.ui.graphics.Color.White)
                        }
                        else -> CircularProgressIndicator(
                            modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = P.accent,
                        )
                    }
                }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(c.nom, color = P.titre, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    val sous = when (e) {
                        Etape.ENVOYE -> t("Envoyé")
                        // A failed row shows c.envoyeur when it is not empty, otherwise the
                        // generic label.
                        Etape.ECHEC -> c.envoyeur.ifEmpty { t("Échec") }
                        else -> t("Envoi en cours…")
                    }
                    Text(sous, color = P.texteFort, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            HorizontalDivider(color = P.ligne, thickness = 1.dp)
        }
    }

    // Shown only when some target is actually in ENVOI, not just ATTENTE, and no copy is running.
    if (!copieEnCours && etapes.any { it == Etape.ENVOI }) {
        Text(
            text = t("Tu peux fermer : l'envoi continue en arrière-plan."),
            modifier = Modifier.padding(horizontal = 18.dp),
            color = P.textePale,
            fontSize = 13.sp,
        )
    }
    // Appears only after every target has settled with at least one failure. It resends only the
    // cibles that pass reessayable.
    if (echec && !enCours && cibles.any { reessayable(it) }) {
        GrosBouton(
            label = t("Réessayer"),
            icon = Icons.Filled.Refresh,
            actif = true,
            onClic = { cibles.filter { reessayable(it) }.forEach(reessayer) },
        )
    }
    // Hidden on full success because the effect above closes on its own. Closing stays disabled
    // while copieEnCours is true.
    if (!tousEnvoyes) {
        Box(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), contentAlignment = Alignment.Center) {
            TextButton(onClick = fermer, enabled = !copieEnCours) {
                Text(t("Fermer"), color = if (copieEnCours) P.textePale else P.texteFort, fontSize = 15.sp)
            }
        }
    }
}
