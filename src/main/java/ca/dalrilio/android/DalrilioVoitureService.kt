package ca.dalrilio.android

import android.content.pm.ApplicationInfo
import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

/** Point d'entrée voiture : l'hôte Android Auto lie ce service et lui demande une
 *  session, une SessionVoiture. */
class DalrilioVoitureService : CarAppService() {

    /** En version de débogage, tout hôte est admis ; sinon seuls ceux de la liste
     *  d'hôtes de la bibliothèque. */
    override fun createHostValidator(): HostValidator =
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
            /**
             * FLAG_DEBUGGABLE is set only on debuggable builds, where any host, including a test
             * host, may bind.
             */
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        else HostValidator.Builder(applicationContext)
            .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample).build()

    /**
     * Each call returns a new SessionVoiture; no session is reused here.
     */
    override fun onCreateSession(): Session = SessionVoiture()
}
