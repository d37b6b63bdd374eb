package ca.dalrilio.android

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session

// Session Android Auto de Dalrilio : ouvre l'écran d'accueil.
class SessionVoiture : Session() {
    override fun onCreateScreen(intent: Intent): Screen {
        if (!Depot.demarre) {
            // Lance le service s'il ne tourne pas ; un échec ne doit pas empêcher l'écran
            try {
                PontService.lancer(carContext)
            } catch (e: Exception) {
            }
        }
        // The home screen is returned whether or not the service started.
        return EcranAccueil(carContext)
    }
}
