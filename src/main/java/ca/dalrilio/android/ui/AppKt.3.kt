package ca.dalrilio.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.Conv
import ca.dalrilio.android.Depot
import ca.dalrilio.android.MiseAJour
import ca.dalrilio.android.RegroupementAuto
import ca.dalrilio.android.Service

/**
 * Using the same colour when scrolled keeps the bar from changing shade as content slides under
 * it.
 */
@Composable
fun barreCouleurs(fond: Color = P.barre): TopAppBarColors = TopAppBarDefaults.topAppBarColors(
    containerColor = fond,
    scrolledContainerColor = fond,
    navigationIconContentColor = P.iconeBarre,
    titleContentColor = P.texteBarre,
    actionIconContentColor = P.iconeBarre
)

// Ligne de suggestion cliquable : image, conversation ou logo du service, puis nom et détail.
@Composable
fun Suggestion(
    nom: String,
    detail: String,
    service: Service,
    conv: Conv?,
    image: (@Composable () -> Unit)? = null,
    coche: Boolean? = null,
    onClick: () -> Unit
) {
    // The highlight is added before clickable and padding, so the colour fills the whole row,
    // padding included, under the ripple.
    Row(
        modifier = Modifier.fillMaxWidth().let {
            // Avec une coche, est-elle déjà activée ? Alors on la surligne.
            if (coche == true) it.background(P.choisi) else it
        }.clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A supplied image takes priority over the conversation avatar, which takes priority over
        // the service logo.
        if (image != null) image()
        else if (conv != null) {
            val groupe = RegroupementAuto.groupe(conv)
            // Seulement hors du mode sélection (sans coche).
            val sirUnique = coche == null
            // The avatar matches the 42 dp logo, so the text column lines up whichever one is
            // drawn.
            Avatar(conv, 42.dp, groupe = groupe, regrouper = true, sirUnique = sirUnique)
        }
        else Image(painter = painterResource(iconeService(service)), contentDescription = null,
            modifier = Modifier.size(42.dp).clip(formeLogo(42.dp)))

        Spacer(Modifier.width(14.dp))

        // Weight 1 gives the text all the width left over, which keeps the check mark at the right
        // edge and lets a long name ellipsize.
        Column(modifier = Modifier.weight(1f)) {
            Text(nom, color = P.texteFort, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(detail, color = P.textePale, fontSize = 13.sp, maxLines = 1)
        }

        // La coche n'apparaît qu'en mode sélection.
        if (coche != null) Coche(coche)
    }
}

// Vrai si l'une des bannières du haut est affichée.
private fun bannieresVisibles() =
    Depot.erreur != null || Depot.emoji != null || Depot.besoinNip ||
        MiseAJour.carteVisible && MiseAJour.disponible != null ||
        Depot.serveur != null && aucunCompte()
