package ca.dalrilio.android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Coordonne l'écoute musicale d'Android, les préférences et la mise à jour de la biographie.
 */
object Musique {
    /** Nom de paquet du lecteur Spotify. */
    const val SPOTIFY = "com.spotify.music"

    /**
     * lu() may be called off the main thread; posting here keeps writes to the Compose state
     * `lecture` and every call to pas() on the main looper.
     */
    private val principal = Handler(Looper.getMainLooper())
    private var prefs: SharedPreferences? = null
    private val moteur = MoteurMusique()

    var lecture: Ecoute? by mutableStateOf(null)
        private set
    var branche: Boolean by mutableStateOf(false) // l'écouteur de notifications médias est-il connecté

    fun charger(ctx: Context) {
        val preferences = ctx.applicationContext.getSharedPreferences("musique", Context.MODE_PRIVATE)
        prefs = preferences
        // Missing keys read as 0 and null on first run, so the engine starts with no previous
        // reading, publication or text.
        moteur.derniereLecture = preferences.getLong("derniere_lecture", 0L)
        moteur.dernierePublication = preferences.getLong("derniere_publication", 0L)
        moteur.texteMusical = preferences.getString("texte", null)
        Genres.charger(ctx)
    }

    /** Garde sur disque l'état du moteur musical. */
    private fun garder() { prefs?.edit()?.putLong("derniere_lecture", moteur.derniereLecture)?.putLong("derniere_publication", moteur.dernierePublication)?.putString("texte", moteur.texteMusical)?.apply() }

    /** Nomme le téléphone dans la biographie sans inventer de modèle quand Android l'a caché. */
    fun nomAppareil(): String {
        val modele = Build.MODEL?.trim().orEmpty()
        val marque = Build.MANUFACTURER?.trim().orEmpty()
        // The manufacturer is prefixed only when the model does not already begin with it,
        // ignoring case: "Google" with "Pixel 7" gives "Google Pixel 7", and "Google" with "Google
        // Pixel" stays as is.
        val complet = if (marque.isNotEmpty() && !modele.startsWith(marque, true)) "$marque $modele" else modele
        return bornerOctets("Android · ${complet.ifEmpty { "téléphone" }}", 128)
    }

    /** Vérifie si la musique est activée du côté du téléphone. */
    fun actifIci(): Boolean = Marques.notesMusique.isNotEmpty() && Marques.notesMusique == nomAppareil()

    /** Vérifie que Dalrilio a réellement le droit de lire les notifications médias. */
    fun accesAccorde(ctx: Context): Boolean {
        val composant = ComponentName(ctx, EcouteMusique::class.java).flattenToString()
        // The setting is a colon-separated list of flattened component names, so the match must be
        // exact, never a prefix of another entry.
        val autorises = Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners").orEmpty().split(":")
        return autorises.any { it == composant }
    }

    /** Ouvre les réglages Android pour accorder l'accès lorsqu'il manque. */
    fun ouvrirAcces(ctx: Context) {
        // A startActivity failure, such as no activity for this action, is swallowed.
        runCatching {
            ctx.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Active ou désactive la musique sur ce téléphone. */
    fun activer(oui: Boolean) { if (oui) { Marques.choisirNotesMusique(nomAppareil()); pas() } else { Marques.choisirNotesMusique(""); pas() } }

    /** Reçoit une lecture publiée par l'écouteur de notifications Android. */
    fun lu(e: Ecoute?) { principal.post { lecture = e; pas() } }

    /** Décide si la biographie doit être mise à jour. */
    fun pas() {
        val maintenant = System.currentTimeMillis()
        if (!actifIci()) {
            // Only when music is off on every phone is the note erased, once, while texte is still
            // set; if another phone holds the setting, nothing is touched here.
            if (Marques.notesMusique.isEmpty() && moteur.texteMusical != null) { moteur.texteMusical = null; Notes.effacer("musique"); garder() }
            return
        }
        val liste = Notes.choisis()
        val limite = Notes.limite(liste)
        val format = Marques.notesMusiqueFormat
        when (val action = moteur.pas(maintenant, lecture, format, Notes.musicale(maintenant), liste.isNotEmpty()) { ecoute ->
            val genre = if (format == "genre" && !ecoute.balado) Genres.genre(ecoute.artiste) {
                // Quand le genre devient connu, la biographie est recalculée sur le fil principal.
                principal.post { pas() }
            } else ""
            // While the genre is still unknown (null) this lambda returns null; an empty genre is
            // passed as null.
            genre?.let { texteMusique(ecoute, format, it.ifEmpty { null }, Langue.anglais, limite) }
        }) {
            is MoteurMusique.Action.Publier -> Notes.publier(action.texte, "musique", liste)
            MoteurMusique.Action.Effacer -> Notes.effacer("musique")
            null -> Unit
        }
        // The state is saved after every step, even when no action results.
        garder()
    }
}
