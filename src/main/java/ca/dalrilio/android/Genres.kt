package ca.dalrilio.android

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * Genre musical d'un artiste depuis MusicBrainz.
 *
 * La requête part sur un fil de fond, et l'appelant est rappelé quand le réseau répond.
 * Les requêtes portent un agent identifiable et sont espacées d'au moins 1,1 seconde ;
 * un échec est mémorisé une heure avant qu'on réessaie.
 */
object Genres {

    private const val UA = "Dalrilio/0.1 (https://dev.example/dalrilio)"

    private var prefs: SharedPreferences? = null

    /** Un seul fil : les requêtes partent l'une après l'autre. */
    private val fil = Executors.newSingleThreadExecutor { r ->
        Thread(r, "genres-musique").apply { isDaemon = true }
    }
    private val enCours = HashSet<String>()
    private val enAttente = HashMap<String, MutableList<() -> Unit>>()

    /** Échecs mémorisés, avec leur heure. */
    private val echecs = HashMap<String, Long>()

    @Volatile private var derniere = 0L

    fun charger(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences("genres_musique", Context.MODE_PRIVATE)
    }

    /**
     * Le genre d'un artiste — jamais de réseau sur ce fil :
     * - chaîne non vide : trouvé ;
     * - "" : inconnu (négatif mis en cache, un échec revaut une heure) ;
     * - null : en cours, [pret] sera rappelé.
     */
    fun genre(artiste: String, pret: () -> Unit): String? {
        // Trimmed and lowercased so "Radiohead " and "radiohead" share one cache entry and one
        // request.
        val cle = artiste.trim().lowercase()
        if (cle.isEmpty()) return ""
        // A stored "" is a lasting negative: it returns here and is never requested again.
        prefs?.getString(cle, null)?.let { return it }
        // Failures live only in memory and are retried after 60 * 60_000 ms, one hour.
        echecs[cle]?.let { if (System.currentTimeMillis() - it < 60 * 60_000L) return "" }
        // add is false while a request for this key is queued: this caller gets null, and its
        // callback runs after the first request's one.
        if (!enCours.add(cle)) {
            enAttente.getOrPut(cle) { mutableListOf() }.add(pret)
            return null
        }
        fil.execute {
            val trouve = chercher(artiste.trim())
            // The result is applied on the main looper, so enCours, echecs, prefs and pret() are
            // all touched from the main thread.
            Handler(Looper.getMainLooper()).post {
                enCours.remove(cle)
                if (trouve == null) echecs[cle] = System.currentTimeMillis()
                else prefs?.edit()?.putString(cle, trouve)?.apply()
                pret()
                enAttente.remove(cle)?.forEach { it() }
            }
        }
        return null
    }

    /** Fil de fond : on espace les requêtes d'au moins 1,1 seconde, on attend au besoin. */
    private fun chercher(artiste: String): String? {
        // With the last request 300 ms ago, delta = 800 and the single thread sleeps 800 ms,
        // delaying the whole queue.
        val delta = 1100L - (System.currentTimeMillis() - derniere)
        if (delta > 0) Thread.sleep(delta)
        derniere = System.currentTimeMillis()

        // Quotes are removed so the name cannot close the quoted artist phrase in the query.
        val q = URLEncoder.encode("artist:\"${artiste.replace("\"", "")}\"", "UTF-8")
        return try {
            val conn = URL("https://musicbrainz.org/ws/2/artist/?query=$q&limit=1&fmt=json")
                .openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.setRequestProperty("User-Agent", UA)
            conn.setRequestProperty("Accept", "application/json")
            try {
                // A non-200 answer is a failure retried in an hour, while a 200 without a genre
                // becomes "", cached for good.
                if (conn.responseCode != 200) null
                else genreMusicBrainz(conn.inputStream.use { s -> s.readBytes().toString(Charsets.UTF_8) }).orEmpty()
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Only the exception class is logged.
            Log.d("dalrilio", "musicbrainz : ${e.javaClass.simpleName}")
            null
        }
    }
}
