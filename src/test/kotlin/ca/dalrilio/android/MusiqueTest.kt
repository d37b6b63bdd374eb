package ca.dalrilio.android

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * J17 : ce que joue Spotify (sa session média, posée dans Robolectric) devient ma note Instagram,
 * avec le genre trouvé sur MusicBrainz (stubs/web/hotes.py), et s'efface 20 minutes après la fin de
 * l'écoute. Les 20 minutes passent sur l'horloge de Robolectric : d'où le paquet de l'app instrumenté.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["ca.dalrilio.android"])
class MusiqueTest {
    private val app = ApplicationProvider.getApplicationContext<DalrilioApp>()

    @After fun fin() { Depot.arreter(); HotesWeb.arreter() }

    @Test fun ceQueJoueSpotifyDevientMaNotePuisSEfface() {
        HotesWeb.demarrer()
        Langue.choisir("fr")
        Hote.installerPonts(app)
        Hote.associer(app, Service.INSTAGRAM, "Alex Moreau")
        Depot.demarrer(app)
        assertTrue(Hote.attendre { Depot.pret(Service.INSTAGRAM) })
        Musique.activer(true)
        Marques.choisirNotesMusiqueFormat("genre")

        val spotify = MediaController(app, MediaSession(app, "spotify").sessionToken)
        shadowOf(spotify).setPackageName(Musique.SPOTIFY)
        shadowOf(spotify).setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, "Karma Police")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Radiohead")
            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, "spotify:track:63OQupATfueTdZMWTxW03A").build())
        shadowOf(spotify).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(spotify)
        Robolectric.buildService(EcouteMusique::class.java).create().get().onListenerConnected()

        // Radiohead's most counted MusicBrainz tag is "alternative rock".
        assertTrue(Hote.attendre { Notes.actuelle()?.text == "🎵 Écoute du rock alternatif !" })
        assertEquals("musique", Notes.miennes[Service.INSTAGRAM]!!.source)

        val pause = PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 0f).build()
        shadowOf(spotify).setPlaybackState(pause)
        shadowOf(spotify).executeOnPlaybackStateChanged(pause)
        Hote.attendre(1_000) { false }
        assertEquals("musique", Notes.actuelle()?.source)
        // The minute beat clears the note once nothing has played for 20 minutes.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(20))
        assertTrue(Hote.attendre { Notes.actuelle() == null })
    }
}
