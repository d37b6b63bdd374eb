/*
 * Hands calls and conversations off to other apps on the phone through intents, and shows a long
 * toast whenever no app can take them. A phone call opens the dialer with a tel: URI, and a video
 * call asks the Meet package for a two-way video call to the number. ouvrirMeta builds a web
 * address from the conversation's thread id, tries the native app first, then any browser.
 */
package ca.dalrilio.android

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.telecom.VideoProfile
import android.widget.Toast

/** Lancer un appel depuis dalrilio : on confie la sonnerie aux vraies applications du téléphone. */
object Appels {
    /**
     * ACTION_DIAL only fills in the number; the user still places the call, so no call permission
     * is required.
     */
    fun telephone(activite: Activity, numero: String) {
        try {
            activite.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", numero, null)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activite, t("Aucune app de téléphone sur cet appareil"), Toast.LENGTH_LONG).show()
        }
    }

    // L'appel vidéo passe par Google Meet.
    private const val MEET_APPEL = "com.google.android.apps.tachyon.action.CALL"
    private const val MEET = "com.google.android.apps.tachyon"

    fun video(activite: Activity, numero: String) {
        val demande = Intent(MEET_APPEL, Uri.fromParts("tel", numero, null))
            .setPackage(MEET)
            // Vidéo dans les deux sens : un appel vidéo, pas un appel audio.
            .putExtra("com.google.android.apps.tachyon.extra.IS_AUDIO_ONLY", false)
            .putExtra("android.telecom.extra.START_CALL_WITH_VIDEO_STATE", VideoProfile.STATE_BIDIRECTIONAL)
        try {
            activite.startActivityForResult(demande, 0)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activite, t("L'appel vidéo passe par l'app Google Meet, qui n'est pas installée."), Toast.LENGTH_LONG).show()
        } catch (_: SecurityException) {
            Toast.makeText(activite, t("Google Meet refuse l'appel vidéo direct"), Toast.LENGTH_LONG).show()
        }
    }

    /** Ouvrir la conversation dans l'app Meta, avec repli sur le navigateur. */
    fun ouvrirMeta(activite: Activity, conv: Conv) {
        // Thread id is the id minus the service prefix; an id without that prefix is kept whole.
        val thread = conv.id.removePrefix(conv.service.prefixe)
        val (web, app) = when (conv.service) {
            Service.INSTAGRAM -> "https://www.instagram.com/direct/t/$thread/" to INSTAGRAM
            else ->
                (if (conv.e2ee) "https://www.messenger.com/e2ee/t/" else "https://www.messenger.com/t/") + thread to MESSENGER
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(web))
        try {
            // Copy restricted to the app's package; returning here keeps the browser from opening
            // too.
            activite.startActivity(Intent(intent).setPackage(app))
            return
        } catch (_: ActivityNotFoundException) { /* pas l'app : le navigateur */ }
        try {
            // Unrestricted intent, so the system may pick any handler for the https address.
            activite.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activite, t("Aucun navigateur pour ouvrir") + " $web", Toast.LENGTH_LONG).show()
        }
    }

    private const val MESSENGER = "com.facebook.orca"
    private const val INSTAGRAM = "com.instagram.android"
}
