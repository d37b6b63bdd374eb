package ca.dalrilio.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.app.RemoteInput

/**
 * Reçoit les actions d'une notification sans qu'on ouvre l'application :
 *  - « Répondre » (`ca.dalrilio.REPONDRE`) : RemoteInput extrait la saisie de l'intention et
 *    elle est envoyée dans la conversation, alors marquée lue.
 *  - « Marquer lu » (`ca.dalrilio.LU`) : la conversation est marquée lue et la notification
 *    retirée.
 *
 * Si le dépôt ne tournait pas, le récepteur relance le service puis exécute l'action dès que
 * la connexion est prête.
 */
class AutoRecepteur : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // Intents without a conv extra are ignored.
        val conv = intent.getStringExtra("conv") ?: return
        when (intent.action) {
            "ca.dalrilio.REPONDRE" -> {
                val dictee = RemoteInput.getResultsFromIntent(intent)
                    ?.getCharSequence("reponse")?.toString()?.trim()
                // Whitespace-only input trims to empty; nothing is sent, but the notification is
                // still updated with null.
                if (dictee.isNullOrEmpty()) {
                    // Saisie vide : rien à envoyer.
                    NotifAuto.ajouterReponse(ctx, conv, null)
                    return
                }
                quandPret(ctx, conv) {
                    Depot.envoyer(conv, dictee)
                    Depot.marquerLu(conv)
                }
                // The notification is updated at once, before the deferred send has actually run.
                NotifAuto.ajouterReponse(ctx, conv, dictee)
            }
            "ca.dalrilio.LU" -> {
                quandPret(ctx, conv) { Depot.marquerLu(conv) }
                NotifAuto.retirer(ctx, conv)
            }
        }
    }

    companion object {
        /**
         * Exécute [action] dès que le dépôt est démarré et le service de la conversation prêt,
         * en relançant le service au besoin. Vérifie toutes les 500 ms et abandonne après 30 s.
         */
        fun quandPret(ctx: Context, conv: String, action: () -> Unit) {
            val ui = Handler(Looper.getMainLooper())
            if (!Depot.demarre) PontService.lancer(ctx)
            val service = Service.de(conv)
            // Polling every 500 ms, that is about 60 tries; after that the action is dropped
            // silently.
            val echeance = System.currentTimeMillis() + 30_000

            fun tenter() {
                if (Depot.demarre && Depot.pret(service)) {
                    action()
                } else if (System.currentTimeMillis() < echeance) {
                    ui.postDelayed(::tenter, 500)
                }
            }
            // The first try is posted too, so the action always runs later on the main thread,
            // never inside onReceive.
            ui.post(::tenter)
        }
    }
}
