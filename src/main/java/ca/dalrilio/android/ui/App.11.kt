package ca.dalrilio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Etat
import ca.dalrilio.android.Service
import ca.dalrilio.android.t

/**
 * The when has no else branch, so a new Service value will not compile until it gets a colour
 * here.
 */
private val Service.couleur: Color
    get() = when (this) {
        Service.SIGNAL -> P.signal; Service.WHATSAPP -> P.whatsapp
        Service.MESSENGER -> P.messenger; Service.GOOGLE_MESSAGES -> P.gmessages
    }

@Composable
private fun Bannieres(reglages: () -> Unit) {
    Column(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // The banner stays until the close button sets Depot.erreur back to null.
        Depot.erreur?.let { err -> Bandeau(P.danger, contenu = {
            Text(err, color = P.texteFort, fontSize = 14.sp, modifier = Modifier.weight(1f)); IconButton(onClick = { Depot.erreur = null }) { Icon(Icons.Default.Close, null) }
        }) }
        Depot.emoji?.let { em -> Bandeau(P.accent, contenu = {
            Text(em, fontSize = 40.sp); Spacer(Modifier.width(12.dp))
            Text(t("Touche cet emoji dans Google Messages sur ton téléphone"), color = P.texteFort, modifier = Modifier.weight(1f))
        }) }
        // Tapping this banner opens the settings through reglages.
        if (Depot.besoinNip) Bandeau(P.accent, onClick = reglages, contenu = {
            Column(Modifier.weight(1f)) {
                Text(t("Connexion client requise"), color = P.texteFort)
                Text(t("Mode navigateur ignoré · Touche pour associer l'appareil"), color = P.texteFaible, fontSize = 12.sp)
            }
            Icon(Icons.Default.ChevronRight, null, tint = P.texteFaible)
        })
        CarteMiseAJour()
        // Shown only once a server is set; with no server, accueilVisible covers the same
        // no-account case instead, so the two never hold together.
        if (Depot.serveur != null && aucunCompte()) Bandeau(P.accent, onClick = reglages, contenu = {
            Column(Modifier.weight(1f)) { Text(t("Aucun compte"), color = P.texteFort); Text(t("Ajoute Signal, WhatsApp, Messenger ou Google Messages"), color = P.texteFaible, fontSize = 12.sp) }
            Icon(Icons.Default.ChevronRight, null, tint = P.texteFaible)
        })
    }
}

@Composable
fun Bandeau(couleur: Color, onClick: (() -> Unit)? = null, contenu: @Composable RowScope.() -> Unit) {
    val base = carte(Modifier.fillMaxWidth().padding(top = 4.dp), 14.dp)
    // Clickable is applied before the inner padding, so the padded area is tappable too; without
    // onClick the card takes no clicks.
    val mod = (if (onClick != null) base.clickable(onClick = onClick) else base).padding(horizontal = 14.dp, vertical = 10.dp)
    Row(mod, verticalAlignment = Alignment.CenterVertically) {
        // The leading 8 dp dot carries the banner's colour; the content follows after a 12 dp gap.
        Box(Modifier.size(8.dp).clip(formeRonde).background(couleur)); Spacer(Modifier.width(12.dp)); contenu()
    }
}

// True when no service is associated or still starting up.
private fun aucunCompte(): Boolean = Depot.services.none { Depot.etat(it).associe || Depot.etat(it) == Etat.DEMARRAGE }

private fun accueilVisible(): Boolean = Depot.serveur == null && aucunCompte()
