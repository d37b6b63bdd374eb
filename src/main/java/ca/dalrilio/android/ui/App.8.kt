package ca.dalrilio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.t

// MARK: - App

@Composable
fun AppRacine(svc: AppService) {
    // prefsVersion force la relecture des préférences quand un réglage change.
    // S'y abonner ici (et le passer aux sous-écrans) EST ce qui rend l'apparence réactive.
    val version = svc.prefsVersion.value
    val ecran = svc.ecran.value
    // Null when no feed id matches reglages.flux; the LECTURE branch then draws nothing.
    val cfgActive = svc.feeds.firstOrNull { it.id == svc.reglages.flux }

    Column(
        Modifier
            .fillMaxSize()
            .appSystemBars()
            .background(P.fond)
    ) {
        when (ecran) {
            Ecran.LECTURE -> cfgActive?.let { EcranLecture(svc, version, it) }
            Ecran.ACCUEIL -> EcranAccueil(svc, version)
            Ecran.FEUILLE_LECTURE -> EcranFLux(svc, version, Onglet.LECTURE)
            Ecran.FEUILLE_REGLAGES -> EcranFLux(svc, version, Onglet.REGLAGES)
            Ecran.FEUILLE_FLUX -> EcranFLux(svc, version, Onglet.FLUX)
        }
    }
}

/** Arc de recharge inline (indéterminé) montré pendant le pull-to-refresh. */
@Composable
fun SpinnerRafraichir() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Spinner(progression = null, taille = 28)
    }
}

// MARK: - Champ de filtre

/**
 * Barre de recherche/filtre : loupe, saisie et croix d'effacement.
 * [surSurface] choisit le fond champSurface plutôt que champRond.
 */
@Composable
fun ChampFiltre(
    texte: String,
    focaliser: Boolean,
    surSurface: Boolean = false,
    changer: (String) -> Unit,
) {
    val requester = remember { FocusRequester() }
    // Demande le focus une seule fois, à la première composition.
    LaunchedEffect(Unit) {
        if (focaliser) {
            // requestFocus can fail when the field is not attached yet; runCatching swallows that
            // so the screen still composes, just without focus.
            runCatching { requester.requestFocus() }
        }
    }
    val forme = if (surSurface) {
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).champSurface()
    } else {
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).champRond()
    }
    // The padding before champSurface/champRond is an outer margin; this padding comes after the
    // background, so it is inner spacing around the icons and text.
    Row(
        modifier = forme.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, null, modifier = Modifier.size(18.dp), tint = P.textePale)
        Spacer(Modifier.width(8.dp))
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The placeholder sits under the field in the same Box and appears only while texte is
            // empty.
            if (texte.isEmpty()) {
                Text(t("Rechercher"), color = P.textePale, fontSize = 15.sp)
            }
            // The field is controlled: it shows only texte, and edits reach the caller through
            // changer, which must store them or typing is lost.
            BasicTextField(
                value = texte,
                onValueChange = changer,
                singleLine = true,
                textStyle = TextStyle(color = P.texteFort, fontSize = 15.sp, fontFamily = P.police),
                cursorBrush = SolidColor(P.accent),
                modifier = Modifier.fillMaxWidth().focusRequester(requester),
            )
        }
        if (texte.isNotEmpty()) {
            Icon(
                Icons.Filled.Close,
                t("Effacer"),
                modifier = Modifier.size(18.dp).clickable { changer("") },
                tint = P.textePale,
            )
        }
    }
}
