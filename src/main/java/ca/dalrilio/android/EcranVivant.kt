package ca.dalrilio.android

import android.os.Handler
import android.os.Looper
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/** Écran capable de se redessiner quand l'état observable change. */
abstract class EcranVivant(ctx: CarContext) : Screen(ctx) {
    private val principal = Handler(Looper.getMainLooper())
    private var prevu = false
    private var observateur: ObserverHandle? = null
    private var annonce = false
    private var ecrivain: ObserverHandle? = null

    init {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            // On n'observe les instantanés que pendant que l'écran est affiché.
            override fun onStart(owner: LifecycleOwner) {
                // Registered on each start and disposed on each stop, so at most one observer is
                // active.
                observateur = Snapshot.registerApplyObserver { _, _ ->
                    if (!prevu) {
                        prevu = true
                        // Regroupe les changements : au plus un rafraîchissement par seconde.
                        principal.postDelayed({ prevu = false; invalidate() }, 1000)
                    }
                }
                // Sans fenêtre Compose, rien n'annonce les écritures faites hors instantané : on le fait ici.
                ecrivain = Snapshot.registerGlobalWriteObserver {
                    if (!annonce) {
                        annonce = true
                        principal.post { annonce = false; Snapshot.sendApplyNotifications() }
                    }
                }
            }
            override fun onStop(owner: LifecycleOwner) {
                // A refresh already posted is not cancelled and still runs once.
                observateur?.dispose()
                observateur = null
                ecrivain?.dispose()
                ecrivain = null
            }
        })
    }
}
