/*
 * Draws one row of a list of Cible items: an avatar or a blank square, a name with a status line,
 * and a trailing state indicator. The value from etape(cible) is read once and chooses the status
 * text, its colour and the trailing widget, so these three always agree. The name comes from the
 * conversation when Depot.conv finds one, otherwise from the service's short name. A failed row
 * offers a retry button only when reessayable(cible) is true, and that button hands the Cible back
 * through reessayer.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Service
import ca.dalrilio.android.t

@Composable
fun LazyItemScope.SuiviContenu(
    cible: Cible,
    reessayer: (Cible) -> Unit,
) {
    // Every when below switches on this one value, so adding an Etape case means updating all
    // three of them.
    val etape = etape(cible)
    // This may be null: the avatar is then replaced by blank space, and the name falls back to
    // service.court.
    val conv = Depot.conv(cible.conv)
    val service = Service.de(cible.conv)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Avatar
        if (conv != null) {
            Avatar(conv, taille = 40.dp)
        } else {
            // Matches the avatar's 40.dp, so names line up whether or not a conversation was
            // found.
            Spacer(Modifier.size(40.dp))
        }

        Spacer(Modifier.width(12.dp))

        // Nom + statut
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            val nom = conv?.let { nomDe(it) } ?: service.court
            Text(
                text = nom,
                color = P.texteFort,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text =
                    when (etape) {
                        Etape.ATTENTE -> {
                            // While waiting, the text depends on whether the service is ready: if
                            // true it shows the preparing message, and if false the connecting
                            // message with service.court put in place of %s.
                            val connecte = Depot.pret(service)
                            if (connecte) {
                                t("Préparation…")
                            } else {
                                t("Connexion à %s…").format(service.court)
                            }
                        }

                        Etape.ENVOI -> {
                            t("Envoi…")
                        }

                        Etape.ENVOYE -> {
                            t("Envoyé")
                        }

                        Etape.ECHEC -> {
                            // The first non-null value wins: the connection error, then the copy
                            // error, then the generic failure text.
                            cible.erreurConnexion
                                ?: cible.erreurCopie
                                ?: t("Échec de l'envoi")
                        }
                    },
                color =
                    when (etape) {
                        Etape.ENVOYE -> P.succes
                        Etape.ECHEC -> P.danger
                        else -> P.textePale
                    },
                fontSize = 13.sp,
            )
        }

        Spacer(Modifier.width(8.dp))

        // État
        when (etape) {
            Etape.ATTENTE, Etape.ENVOI ->
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = P.accent,
                    strokeWidth = 2.dp,
                )
            Etape.ENVOYE ->
                Icon(
                    Icons.Filled.Check,
                    contentDescription = null,
                    tint = P.succes,
                    modifier = Modifier.size(22.dp),
                )
            Etape.ECHEC ->
                if (reessayable(cible)) {
                    // The row does not change its own state; the caller's reessayer decides what a
                    // retry does.
                    IconButton(onClick = { reessayer(cible) }) {
                        Icon(
                            Icons.Filled.Refresh,
                            contentDescription = t("Réessayer"),
                            tint = P.accent,
                        )
                    }
                } else {
                    Icon(
                        Icons.Filled.Warning,
                        contentDescription = null,
                        tint = P.danger,
                        modifier = Modifier.size(22.dp),
                    )
                }
        }
    }
}
