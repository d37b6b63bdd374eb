package ca.dalrilio.android

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File
import java.util.concurrent.Executors

/**
 * Aperçus de liens : la première adresse du message est résolue par le serveur s'il est
 * connecté, sinon localement.
 *
 * Les résultats vivent dans des maps observées : l'écran se recompose quand une image/un aperçu
 * arrive. La préférence [actifs] décide si les pages sont chargées.
 */
object Apercus {
    /** adresse de la page -> son aperçu lorsqu'il est arrivé (présent = en cours ou fini). */
    val pages = mutableStateMapOf<String, LienApercu?>()

    /** url de l'image -> chemin local de son fichier (idem : présent = en cours ou fini). */
    val images = mutableStateMapOf<String, String?>()

    /** Aperçus activés (préférence `actifs`, vrai par défaut). */
    var actifs by mutableStateOf(true) ; private set

    /** Trois fils démons partagés par les pages et les images. */
    private val fils = Executors.newFixedThreadPool(3) { Thread(it, "apercus").apply { isDaemon = true } }
    private val principal = Handler(Looper.getMainLooper())
    private var dossier: File? = null

    private var prefs: SharedPreferences? = null

    fun charger(ctx: Context) {
        val app = ctx.applicationContext
        prefs = app.getSharedPreferences("dalrilio_apercus", Context.MODE_PRIVATE).also {
            actifs = it.getBoolean("actifs", true)
        }
        dossier = File(app.cacheDir, "apercus")
    }

    fun choisir(oui: Boolean) {
        actifs = oui
        prefs?.edit()?.putBoolean("actifs", oui)?.apply()
    }

    /**
     * Lance les chargements nécessaires pour les 80 derniers messages (les plus récents en
     * priorité). Les adresses d'images annoncées et les médias du dépôt se téléchargent par la
     * même occasion ; appelable à chaque recomposition.
     */
    fun demander(msgs: List<Msg>, serveur: ConnexionServeur?) {
        // Until charger has run there is no cache folder, so nothing is loaded.
        val d = dossier ?: return
        // Newest first, capped at 80: with 200 messages only the last 80 are looked at.
        for (m in msgs.asReversed().take(80)) {
            val lp = m.apercu
            if (lp != null) {
                when {
                    lp.image.isNotEmpty() -> { /* déjà là */ }
                    lp.sansImage -> {
                        // aperçu sans image : la page se charge s'il y a un lien et que les aperçus sont actifs
                        if (actifs) adresse(lp, m.text)?.let { url ->
                            if (!pages.containsKey(url)) {
                                // A null entry marks the address as in progress, so later calls
                                // during recomposition don't queue it twice.
                                pages[url] = null
                                fils.execute {
                                    val resolu = page(url, serveur, d)
                                    // The observed map is written only on the main looper, never
                                    // from the pool threads.
                                    principal.post { pages[url] = resolu }
                                }
                            }
                        }
                    }
                    lp.imageMedia != null -> Depot.telecharger(lp.imageMedia)
                    // A null result leaves the key present, so that address isn't requested again.
                    lp.imageUrl.isNotEmpty() && !images.containsKey(lp.imageUrl) -> {
                        val url = lp.imageUrl
                        images[url] = null
                        fils.execute {
                            val f = File(d, "i-${Liens.cle(url)}.jpg")
                            val local = Liens.image(url, f)
                            principal.post { images[url] = local }
                        }
                    }
                }
            } else if (actifs) {
                val url = Liens.premier(m.text) ?: continue
                if (!pages.containsKey(url)) {
                    pages[url] = null
                    fils.execute {
                        val resolu = page(url, serveur, d)
                        principal.post { pages[url] = resolu }
                    }
                }
            }
        }
    }

    private fun page(u: String, serveur: ConnexionServeur?, d: File): LienApercu? {
        if (serveur != null && !serveur.ferme) {
            try {
                // A null answer from the server returns null with no local attempt; only an
                // exception falls back to Liens.chercher.
                val j = serveur.apercu(u) ?: return null
                // The requested address is written into the reply before parsing, replacing any
                // url it carried.
                return LienApercu.de(j.put("url", u))
            } catch (e: Exception) { /* repli local */ }
        }
        return Liens.chercher(u, d)
    }

    /** Adresse d'un aperçu : la sienne si elle n'est pas vide, sinon la première du texte. */
    private fun adresse(lp: LienApercu, texte: String): String? =
        lp.url.trim().ifEmpty { null } ?: Liens.premier(texte)

    /**
     * Source d'aperçu pour une bulle : l'aperçu et le chemin de l'image déjà téléchargée, ou
     * null si le message n'en a pas (aperçus coupés ou page encore en chargement).
     */
    fun de(m: Msg): Pair<LienApercu, String?>? {
        m.apercu?.let { lp ->
            if (lp.sansImage && actifs) {
                // aperçu sans image : complété par la page chargée
                val resolu = adresse(lp, m.text)?.let { pages[it] }
                // resolu is null while the page is still loading or if it gave nothing.
                val fini = lp.completePar(resolu)
                return fini to fini.image.ifEmpty { null }
            }
            val img = when {
                lp.image.isNotEmpty() -> lp.image
                lp.imageMedia != null -> Depot.medias[lp.imageMedia.mediaId]
                lp.imageUrl.isNotEmpty() -> images[lp.imageUrl]
                else -> null
            }
            return lp to img
        }
        // Messages without their own preview get one only from a loaded page.
        if (!actifs) return null
        val url = Liens.premier(m.text) ?: return null
        // Null both when the page is still loading and when it resolved to nothing.
        val lp = pages[url] ?: return null
        return lp to lp.image.ifEmpty { null }
    }
}
