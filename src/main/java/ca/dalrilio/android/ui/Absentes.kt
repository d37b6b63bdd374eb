/*
 * Classifies a conversation id that Depot lacks by the connection state of its service, and
 * supplies fallback Conv values for marked ids. absence yields the Absence value, and the
 * extension functions turn it into graying, offline and label choices. convMarquee tries Depot,
 * then CacheMarques, then an empty Conv, and epinglesAbsentes applies it to pinned ids missing
 * from Depot. FilHorsLigne renders the centered screen shown for such a thread.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.dalrilio.android.CacheMarques
import ca.dalrilio.android.Conv
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Etat
import ca.dalrilio.android.Marques
import ca.dalrilio.android.Service
import ca.dalrilio.android.t

/**
 * Null means the conv is present, so callers get no absence even when its service itself is down.
 */
fun absence(id: String): Absence? {
    if (Depot.conv(id) != null) return null
    val service = Service.de(id)
    // A service missing from Depot.services is never asked for its state and counts as
    // disconnected.
    if (service !in Depot.services) return Absence.DECONNECTE
    return when (Depot.etat(service)) {
        Etat.PRET -> Absence.PRETE
        // The three in-progress states collapse into CHARGEMENT, and any other Etat value falls
        // through to DECONNECTE.
        Etat.DEMARRAGE, Etat.CONNEXION, Etat.RECONNEXION -> Absence.CHARGEMENT
        else -> Absence.DECONNECTE
    }
}

/** Seul un service DÉCONNECTÉ grise. */
fun Absence.grise(): Boolean = this == Absence.DECONNECTE

/** Absence visible : démarrage OU coupure. */
fun Absence.horsLigne(): Boolean = this == Absence.CHARGEMENT || this == Absence.DECONNECTE

/** Le libellé d'une ligne de liste, seulement pour un service déconnecté. */
fun Absence?.indication(): String? = when (this) {
    Absence.DECONNECTE -> t("déconnecté")
    else -> null
}

/** Dans l'en-tête, favorite ou épinglée. */
fun estMarquee(id: String): Boolean = Marques.estDansHead(id) || Marques.estFavori(id) || Marques.estEpinglee(id)

/** La conv du dépôt, à défaut celle du cache des marques, à défaut une conv vide. */
fun convMarquee(id: String): Conv {
    Depot.conv(id)?.let { return it }
    CacheMarques.conv(id)?.let { return it }
    // This is reached only when neither source knows the id, so every field is blank, zero or
    // false, for example time 0 and an empty name.
    return Conv(
        id = id, name = "", preview = "", fromMe = false, time = 0,
        unread = false, group = false, rcs = false, color = "",
        members = emptyList(), readOnly = false,
        archived = false, e2ee = false, number = "",
    )
}

/** Les épinglées qui n'ont pas de conv dans le dépôt. */
fun epinglesAbsentes(): List<Conv> = Marques.epingles.filter { Depot.conv(it) == null }.map(::convMarquee)

/** Filtre de désaturation totale, construit une fois et partagé. */
val filtreGris: ColorFilter by lazy { ColorMatrix().apply { setToSaturation(0f) }.let { ColorFilter.colorMatrix(it) } }

@Composable
fun FilHorsLigne(service: Service, absence: Absence?, reglages: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        LogoService(service, taille = 56.dp)
        Spacer(Modifier.size(16.dp))
        // Only CHARGEMENT gets the connecting wording, and DECONNECTE, PRETE and null all read as
        // not connected.
        Text(
            text = if (absence == Absence.CHARGEMENT) "${service.court} ${t("se connecte…")}"
            else "${service.court} ${t("n'est pas connecté")}",
            color = P.texteFort,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.size(6.dp))
        Text(
            t("Les messages de cette conversation s'afficheront dès que le service sera connecté."),
            color = P.textePale,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.size(20.dp))
        // The button only forwards the click to reglages, and the caller decides what the settings
        // action does.
        BoutonAccent(t("Réglages → Comptes"), reglages)
    }
}
