/*
 * Loads each settings holder and cache once at process start, before other components use them.
 */
package ca.dalrilio.android

import android.app.Application
import ca.dalrilio.android.ui.Apparence

/** Initialisation globale : charge au démarrage les réglages et caches de l'application. */
class DalrilioApp : Application() {
    /**
     * Android calls this once per process, before creating any activity or service of the app.
     */
    override fun onCreate() {
        super.onCreate()
        Langue.charger(this)
        Raccourcis.initialiser(this)
        Marques.charger(this)
        RegroupementAuto.charger(this)
        Notes.charger(this)
        Musique.charger(this)
        Prive.charger(this)
        CacheMarques.charger(this)
        Apercus.charger(this)
        Apparence.charger(this)
        MiseAJour.charger(this)
    }
}
