package ca.dalrilio.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Service
import ca.dalrilio.android.t

/**
 * Welcome card: shows the title, the language selector and either the client and autonomous
 * choices or the list of services to connect.
 */
@Composable
private fun Accueil(serveur: () -> Unit, connecter: (Service, String) -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(12.dp).carte(18.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(t("Bienvenue dans Dalrilio"), Modifier.weight(1f), color = P.texteFort, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        SelecteurLangue()
        // The flag picks the card's content. The two choices show until "Autonome" is picked, then
        // the service list shows until "Retour" resets it.
        if (!Depot.accueilAutonome) {
            Text(t("Comment utiliser Dalrilio ici ?"), color = P.texte, fontSize = 14.sp)
            Groupe {
                ChoixRangee(Icons.Filled.Home, t("Client"), t("Se brancher à ton serveur Dalrilio, qui garde les sessions. Sur Android, Google Messages ne peut se connecter que de cette façon."), false, badge = t("Recommandé"), chevron = true) {
                    // Clears any earlier server error before opening the server step, so that step
                    // does not start out showing an old failure.
                    Depot.choixClient = true; Depot.erreurServeur = null; serveur()
                }
                HorizontalDivider(color = P.filet)
                ChoixRangee(Icons.Filled.Phone, t("Autonome"), t("Ce téléphone se connecte lui-même à tes services (Messenger, Instagram)."), false, chevron = true) {
                    // This only switches the card to the service list; nothing connects until a
                    // service row is tapped.
                    Depot.accueilAutonome = true
                }
            }
        } else {
            Text(t("Connecte un premier service :"), color = P.texte, fontSize = 14.sp)
            Groupe {
                // The index is used only to put a divider between rows, never above the first one.
                Depot.services.forEachIndexed { i, s ->
                    if (i > 0) HorizontalDivider(color = P.filet)
                    Row(Modifier.fillMaxWidth().clickable { connecter(s, "") }.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The logo is decorative; the service title beside it carries the name for
                        // accessibility.
                        Image(
                            painter = painterResource(iconeService(s)),
                            contentDescription = null,
                            modifier = Modifier.size(34.dp).clip(formeLogo(34.dp)),
                        )
                        Spacer(Modifier.width(14.dp))
                        Text(s.titre, Modifier.weight(1f), color = P.texteFort, fontWeight = FontWeight.SemiBold)
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = P.textePale)
                    }
                }
            }
            // Goes back to the two choices. It does not touch Depot.choixClient.
            TextButton(onClick = { Depot.accueilAutonome = false }, shape = formeBouton) { Text(t("Retour")) }
        }
    }
}
