package ca.dalrilio.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Reçoit le statut de l'installation d'une mise à jour (PackageInstaller) et le remet à [MiseAJour]. */
class MiseAJourRecepteur : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) = MiseAJour.statut(ctx, intent)
}
