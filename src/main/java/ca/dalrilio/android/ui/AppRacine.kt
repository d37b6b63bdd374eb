// Code d'une autre application (un lecteur de flux RSS : AppService, feeds, Onglet, EcranLecture),
// resté dans App.kt lors du découpage. Il ne se compile pas sans cette autre application : ce
// fichier est tenu hors de la compilation (app/exclus.txt).
package ca.dalrilio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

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
