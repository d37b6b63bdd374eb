/*
 * Shows an available update and its progress in Compose. It reads shared state from MiseAJour
 * (carteVisible, disponible, etat, debug) and sends every button press back to MiseAJour.
 * CarteMiseAJour is the dismissable card, and AProposMiseAJour is the about block, which also
 * offers a manual check. Both use ContenuMiseAJour, which picks its lines and buttons from the
 * current etat. Both also compose RetourAutorisation, so MiseAJour.auRetour runs each time the
 * screen resumes, for example after the user returns from the system settings.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

import ca.dalrilio.android.Langue
import ca.dalrilio.android.MiseAJour
import ca.dalrilio.android.VersionDispo
import ca.dalrilio.android.t

// Affichage de la mise à jour. Le téléchargement, la vérification et l'installation
// vivent dans ca.dalrilio.android.MiseAJour ; ici ne s'y trouve que l'affichage.

/** Taille arrondie en Mo (MB en anglais) ; vide si la taille est inconnue. */
private fun taille(octets: Long): String = when {
    // A zero or negative size gives an empty string, and ContenuMiseAJour then drops it from the
    // detail line through ifEmpty.
    octets <= 0 -> ""
    else -> {
        // Adding half a mebibyte before the integer division rounds to the nearest whole unit:
        // 1,572,864 bytes gives (1,572,864 + 524,288) / 1,048,576 = 2, while anything under
        // 524,288 bytes shows as 0.
        val mo = (octets + 524_288L) / 1_048_576L
        if (Langue.anglais) "$mo MB" else "$mo Mo"
    }
}

/**
 * Calls MiseAJour.auRetour whenever the hosting lifecycle reaches ON_RESUME, including the first
 * resume after composition.
 */
@Composable
private fun RetourAutorisation() {
    val contexte = LocalContext.current
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { MiseAJour.auRetour(contexte) }
}

/** La carte « mise à jour », affichée quand une version est disponible. */
@Composable
fun CarteMiseAJour() {
    // If either check fails, nothing is composed, not even the resume hook.
    if (!MiseAJour.carteVisible) return
    val dispo = MiseAJour.disponible ?: return
    RetourAutorisation()

    Column(modifier = Modifier.fillMaxWidth().padding(top = 4.dp).carte(r = 14.dp).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // plusTard = true adds the "later" button; the about block passes false.
        ContenuMiseAJour(dispo, plusTard = true)
    }
}

/** Contenu de la mise à jour : dans la carte, ou dans À propos. */
@Composable
private fun ContenuMiseAJour(dispo: VersionDispo, plusTard: Boolean) {
    val contexte = LocalContext.current

    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(formeRonde).background(P.accent))
        Spacer(Modifier.width(12.dp))
        // The template is translated first and %s is then replaced literally, so a translation
        // must keep the placeholder.
        Text(t("Dalrilio %s est disponible").replace("%s", dispo.versionName), color = P.texteFort, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
    }
    // Notes come in the current language; blank notes are left out, and long ones are cut at six
    // lines with an ellipsis.
    val entree = dispo.notes(Langue.anglais)
    if (entree.isNotBlank()) {
        Text(entree, color = P.texte, fontSize = 13.sp, maxLines = 6, overflow = TextOverflow.Ellipsis)
    }

    val etat = MiseAJour.etat
    when {
        etat is MiseAJour.Etat.Telechargement -> {
            // A negative fraction shows no percentage and an indeterminate bar; 0.427 shows " 42
            // %" because toInt truncates.
            Text(t("Téléchargement…") + if (etat.fraction >= 0f) " ${(etat.fraction * 100).toInt()} %" else "", color = P.textePale, fontSize = 13.sp)
            if (etat.fraction >= 0f) {
                LinearProgressIndicator(progress = { etat.fraction }, modifier = Modifier.fillMaxWidth(), color = P.accent, trackColor = P.filet)
            } else {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = P.accent, trackColor = P.filet)
            }
        }
        etat == MiseAJour.Etat.Verification -> {
            Text(t("Vérification de l'empreinte SHA-256 et de la signature…"), color = P.textePale, fontSize = 13.sp)
        }
        etat == MiseAJour.Etat.Installation -> {
            Text(t("Android demande de confirmer l'installation."), color = P.textePale, fontSize = 13.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BoutonAccent(t("Redemander la confirmation")) { MiseAJour.installer(contexte) }
                TextButton(
                    onClick = { MiseAJour.annulerInstallation() },
                    shape = formeBouton,
                ) { Text(t("Annuler"), fontSize = 12.sp) }
            }
            // This return skips the detail and the update buttons while Android waits for
            // confirmation.
            return
        }
        etat == MiseAJour.Etat.Permission -> {
            Text(t("Pour installer la mise à jour, Android doit permettre à Dalrilio d'installer des apps. Active « Autoriser cette source » pour Dalrilio, puis reviens ici."),
                 color = P.texteFort, fontSize = 13.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BoutonAccent(t("Ouvrir les réglages")) { MiseAJour.ouvrirAutorisation(contexte) }
            }
            // Without this return, occupe would be false here and the size and the "update" button
            // would show under the permission request.
            return
        }
        // After an error the code falls through, so the detail and the "update" button stay
        // available for a retry.
        etat is MiseAJour.Etat.Erreur -> Text(etat.message, color = P.danger, fontSize = 13.sp)
    }

    // Le détail et les actions n'ont pas lieu d'être pendant une opération en cours.
    val occupe = MiseAJour.etat.let { it is MiseAJour.Etat.Telechargement || it == MiseAJour.Etat.Verification || it == MiseAJour.Etat.Installation }
    if (!occupe) {
        // Taille et réseau mobile, séparés par un point médian.
        val detail = listOfNotNull(
            taille(dispo.taille).ifEmpty { null },
            if (MiseAJour.reseauMobile(contexte)) t("réseau mobile") else null,
        ).joinToString(" · ")
        if (detail.isNotEmpty()) Text(detail, color = P.textePale, fontSize = 12.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            BoutonAccent(t("Mettre à jour")) { MiseAJour.mettreAJour(contexte) }
            if (plusTard) {
                TextButton(
                    onClick = { MiseAJour.plusTard() },
                    shape = formeBouton,
                ) { Text(t("Plus tard")) }
            }
        }
    }
}

/** Le bloc « À propos » de la mise à jour : auteur, version installée, vérification. */
@Composable
fun AProposMiseAJour() {
    val contexte = LocalContext.current
    RetourAutorisation()
    Column(modifier = Modifier.fillMaxWidth().carte(r = 16.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Dalrilio", color = P.texteFort, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
        Text(t("Créé par") + t(" : ") + "Alex Martin", color = P.texte, fontSize = 13.sp)
        Text(t("Version installée") + t(" : ") + MiseAJour.nomInstalle, color = P.textePale, fontSize = 13.sp)

        // Les builds de développement ne se mettent pas à jour elles-mêmes.
        if (MiseAJour.debug) {
            Text(t("Version de développement (debug, installée par adb) : elle ne se met pas à jour elle-même."),
                 color = P.texte, fontSize = 13.sp)
        }

        val dispo = MiseAJour.disponible
        val etat = MiseAJour.etat
        when {
            // This branch comes before the plain dispo check, so a debug build never gets
            // ContenuMiseAJour's update buttons and only sees instructions to reinstall the
            // release.
            dispo != null && MiseAJour.debug -> Text(
                t("La version release %s est publiée sur depot-dalrilio.example/dalrilio. Pour l'utiliser : désinstalle cette version de développement, puis installe l'APK du site. Les mises à jour suivantes se feront dans l'app.").replace("%s", dispo.versionName),
                color = P.texteFort, fontSize = 13.sp,
            )
            // No "later" button here, since the block is not dismissable.
            dispo != null -> ContenuMiseAJour(dispo, plusTard = false)
            // Recherche and AJour are shown only when no version is available, because a non-null
            // dispo wins first.
            etat == MiseAJour.Etat.Recherche -> Text(t("Recherche…"), color = P.textePale, fontSize = 13.sp)
            etat == MiseAJour.Etat.AJour -> Text(t("Dalrilio est à jour."), color = P.succes, fontSize = 13.sp)
            etat is MiseAJour.Etat.Erreur -> Text(etat.message, color = P.danger, fontSize = 13.sp)
            else -> Unit
        }

        // Le bouton est désactivé pendant une recherche ou une installation en cours.
        val installe = etat is MiseAJour.Etat.Telechargement || etat == MiseAJour.Etat.Verification
            || etat == MiseAJour.Etat.Installation || etat == MiseAJour.Etat.Recherche
        // In a release build with a version available, this button is hidden and
        // ContenuMiseAJour's "update" button takes its place.
        if (dispo == null || MiseAJour.debug) OutlinedButton(
            onClick = { MiseAJour.verifier(contexte, manuel = true) },
            enabled = !installe,
            shape = formeBouton,
        ) { Text(t("Vérifier les mises à jour")) }
    }
}
