/*
 * Tracks the active media session of package com.spotify.music and reports to Musique what is
 * playing, or null when nothing plays. onListenerConnected subscribes to session-list changes and
 * passes the current list to suivre. suivre keeps one controller and attaches rappel to it. Every
 * session change, callback and disconnect ends in lire or Musique.lu, so Musique always gets the
 * latest reading. A separate minute beat calls Musique.pas from connect until disconnect. The
 * listener, the callbacks and the beat all run through the principal main-looper handler.
 */
package ca.dalrilio.android

import android.content.ComponentName
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.util.Log

/**
 * Suit la session média Spotify active et signale à [Musique] ce qui joue,
 * pour afficher « Titre · Artiste ». Un battement est aussi envoyé chaque
 * minute tant que le service est branché.
 */
class EcouteMusique : NotificationListenerService() {

    private val principal = Handler(Looper.getMainLooper())
    private var gestionnaire: MediaSessionManager? = null
    private var controleur: MediaController? = null

    private val rappel = object : MediaController.Callback() {
        // Both callbacks ignore their argument and call lire, which reads the controller's state
        // and metadata afresh.
        override fun onPlaybackStateChanged(state: PlaybackState?) = lire()
        override fun onMetadataChanged(metadata: MediaMetadata?) = lire()
        // Clearing controleur before lire makes lire report null for the ended session.
        override fun onSessionDestroyed() {
            controleur?.unregisterCallback(this)
            controleur = null
            lire()
        }
    }

    /** Les sessions média peuvent naître/mourir : on réévalue la liste. */
    private val sessionsChangees = MediaSessionManager.OnActiveSessionsChangedListener { sessions ->
        suivre(sessions)
    }

    private val minute = object : Runnable {
        override fun run() {
            Musique.pas()
            // The runnable posts itself again, so the beat only stops through removeCallbacks on
            // connect or disconnect.
            principal.postDelayed(this, 60_000)
        }
    }

    override fun onListenerConnected() {
        Musique.branche = true
        gestionnaire = getSystemService(MediaSessionManager::class.java)
        try {
            val cn = ComponentName(this, EcouteMusique::class.java)
            gestionnaire?.addOnActiveSessionsChangedListener(sessionsChangees, cn, principal)
            // If session access is refused, the catch leaves no controller and the beat is still
            // scheduled below.
            suivre(gestionnaire?.getActiveSessions(cn))
        } catch (e: SecurityException) {
            // Accès aux sessions média refusé : l'écoute musicale reste silencieuse.
            Log.w("dalrilio", "sessions multimédia refusées : ${e.message}")
        }
        // Removing before posting keeps a second connection from starting a parallel chain that
        // would double the beats.
        principal.removeCallbacks(minute)
        principal.postDelayed(minute, 60_000)
    }

    override fun onListenerDisconnected() {
        Musique.branche = false
        principal.removeCallbacks(minute)
        // runCatching covers the case where the listener was never added because of the
        // SecurityException above.
        runCatching { gestionnaire?.removeOnActiveSessionsChangedListener(sessionsChangees) }
        controleur?.unregisterCallback(rappel)
        controleur = null
        Musique.lu(null)
    }

    private fun suivre(sessions: List<MediaController>?) {
        // A null list or no matching package yields null, which unhooks any current controller.
        val nouveau = sessions?.firstOrNull { it.packageName == "com.spotify.music" }
        // Comparing session tokens keeps the callback on the same session. For example, old token
        // A and new token A change nothing, while A to B or A to null swaps.
        if (nouveau?.sessionToken != controleur?.sessionToken) {
            controleur?.unregisterCallback(rappel)
            controleur = nouveau
            nouveau?.registerCallback(rappel, principal)
        }
        lire()
    }

    private fun lire() {
        val c = controleur
        // Only STATE_PLAYING counts, so a paused or buffering session reports null.
        val jouant = c?.playbackState?.state == PlaybackState.STATE_PLAYING
        val m = c?.metadata
        val ecoute = if (!jouant || m == null) null else ecouteSpotify(
            m.getString(MediaMetadata.METADATA_KEY_TITLE),
            m.getString(MediaMetadata.METADATA_KEY_ARTIST)
                ?: m.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST),
            m.getString(MediaMetadata.METADATA_KEY_ALBUM),
            m.getString(MediaMetadata.METADATA_KEY_MEDIA_ID),
        )
        Musique.lu(ecoute)
    }
}
