package ca.dalrilio.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Log
import android.util.Size
import android.webkit.MimeTypeMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.FileProvider
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Service
import ca.dalrilio.android.t
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prépare et envoie des pièces jointes : chaque fichier est copié dans le
 * cache privé de l'appli sous un nom sûr, et rien ne part s'il dépasse la
 * limite du service visé — l'utilisateur en est prévenu.
 */
object Envoi {

    /** Plafond d'envoi quand un serveur est configuré. */
    private const val LIMITE_SERVEUR = 200L * 1024 * 1024

    /** Où écrire une photo qui vient d'être prise : un fichier du cache,
     * servi par le FileProvider. */
    fun uriCapture(ctx: Context, extension: String): Uri {
        // mkdirs does nothing if the folder exists. Captures here are swept by menage after two
        // days.
        val dossier = File(ctx.cacheDir, "capture").apply { mkdirs() }
        val fichier = File(dossier, "capture_${System.currentTimeMillis()}.$extension")
        // The authority is the package name plus ".fichiers". FileProvider rejects a file outside
        // its configured paths.
        return FileProvider.getUriForFile(ctx, "${ctx.packageName}.fichiers", fichier)
    }

    /** Nom d'origine du fichier. */
    fun nom(ctx: Context, u: Uri): String {
        // Any query failure is swallowed. The return inside use leaves nom at once with the
        // display name.
        runCatching {
            ctx.contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) return c.getString(0) }
        }
        // If that fails, the last path segment is used, or "fichier" when the Uri has none.
        return u.lastPathSegment?.substringAfterLast('/') ?: "fichier"
    }

    private fun taille(ctx: Context, u: Uri): Long {
        runCatching {
            ctx.contentResolver.query(u, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) return c.getLong(0) }
        }
        // -1 means the size is unknown. It never exceeds the cap, so such files rely on the capped
        // copy instead.
        return -1
    }

    private fun mime(ctx: Context, u: Uri, nom: String): String {
        val m = ctx.contentResolver.getType(u)
        // A generic octet-stream answer counts as unknown, so the file extension gets a chance.
        if (!m.isNullOrEmpty() && m != "application/octet-stream") return m
        val ext = nom.substringAfterLast('.', "").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    }

    /**
     * Aperçu du fichier si c'est une image ou une vidéo, calculé hors du fil
     * d'interface. Depuis l'API 29 on passe par `loadThumbnail`. null sinon,
     * ou en cas d'erreur.
     */
    suspend fun vignette(ctx: Context, u: Uri): ImageBitmap? = withContext(Dispatchers.IO) {
        runCatching {
            val m = ctx.contentResolver.getType(u).orEmpty()
            val bmp = when {
                // Both images and videos use the platform thumbnailer, bounded to 256×256.
                Build.VERSION.SDK_INT >= 29 && (m.startsWith("image/") || m.startsWith("video/")) ->
                    ctx.contentResolver.loadThumbnail(u, Size(256, 256), null)
                // inSampleSize 8 divides each side by 8, so a 4000×3000 photo decodes at 500×375.
                m.startsWith("image/") ->
                    // décodée au huitième : un aperçu suffit
                    ctx.contentResolver.openInputStream(u)?.use { flux ->
                        BitmapFactory.decodeStream(flux, null, BitmapFactory.Options().apply { inSampleSize = 8 })
                    }
                m.startsWith("video/") ->
                    MediaMetadataRetriever().run {
                        try {
                            setDataSource(ctx, u)
                            getFrameAtTime(0)
                        } finally {
                            release()
                        }
                    }
                else -> null
            }
            // Any exception above yields null instead of reaching the caller.
            bmp?.asImageBitmap()
        }.getOrNull()
    }

    /** Supprime des dossiers « envoi » et « capture » les fichiers de plus
     * de deux jours. */
    private fun menage(ctx: Context) {
        // Two days is 172,800,000 ms before now.
        val echeance = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L
        for (d in listOf("envoi", "capture")) {
            File(ctx.cacheDir, d).listFiles()?.forEach { if (it.lastModified() < echeance) it.delete() }
        }
    }

    /** Ce que l'on tient à envoyer, prêt à charger : la copie dans le cache,
     * son type, son nom et le chemin de sa vignette éventuelle. */
    private class Prete(val fichier: File, val mime: String, val nom: String, val vignette: String?)

    /**
     * Copie puis envoie, hors du fil d'interface : recopier une vidéo prend
     * du temps et ne doit rien geler. `envoyes` reçoit les identifiants des
     * envois et `erreur` ce qui n'a pas pu partir, tous deux sur le fil
     * d'interface.
     */
    fun envoyer(
        ctx: Context, conv: String, uris: List<Uri>, texte: String,
        envoyes: (List<String>) -> Unit = {},
        erreur: (String) -> Unit,
    ) {
        // The worker thread can outlive the caller, so only the application context is kept.
        val app = ctx.applicationContext
        val service = Service.de(conv)
        // With a server set, the lower limit wins. A 100 MiB service limit stays 100 MiB; a 500
        // MiB one drops to 200 MiB.
        val plafond = Depot.serveur?.let { minOf(service.limiteEnvoi, LIMITE_SERVEUR) } ?: service.limiteEnvoi
        Thread({
            menage(app)
            val dossier = File(app.cacheDir, "envoi").apply { mkdirs() }
            val prets = mutableListOf<Prete>()
            val refus = mutableListOf<String>()
            for (u in uris) {
                // Slashes are replaced so the name cannot add folders under dossier.
                val nom = nom(app, u).replace('/', '_')
                // shr 20 gives whole MiB, rounded down, so 200 MiB shows as 200.
                val maxTrop = "« $nom » ${t("est trop gros pour")} ${service.court} (${plafond shr 20} ${t("Mo au plus")})."
                try {
                    if (taille(app, u) > plafond) {
                        refus += maxTrop
                        continue
                    }
                    val mime = mime(app, u, nom)
                    // s'arrêter au plafond si la taille n'était pas connue
                    // d'avance
                    val out = File(dossier, "${System.currentTimeMillis()}_$nom")
                    val trop = app.contentResolver.openInputStream(u)?.use { input ->
                        out.outputStream().use { sortie ->
                            val tampon = ByteArray(1 shl 16)
                            var total = 0L
                            var depasse = false
                            while (true) {
                                val n = input.read(tampon)
                                if (n < 0) break
                                total += n
                                // The buffer that crosses the cap is not written, and reading
                                // stops there.
                                if (total > plafond) { depasse = true; break }
                                sortie.write(tampon, 0, n)
                            }
                            depasse
                        }
                    } ?: throw IOException(t("lecture impossible"))
                    if (trop) {
                        // The partial copy is deleted so nothing over the cap stays in the cache.
                        out.delete()
                        refus += maxTrop
                    } else {
                        // pour une vidéo, la première image sert de vignette JPEG
                        var vignette: String? = null
                        // A thumbnail failure is ignored, and the video is still sent without one.
                        if (mime.startsWith("video/")) runCatching {
                            MediaMetadataRetriever().run {
                                try {
                                    setDataSource(out.path)
                                    val f = getFrameAtTime(0)
                                    if (f != null) {
                                        // The thumbnail sits beside the copy, so the same sweep
                                        // removes it.
                                        val v = File(dossier, out.name + ".vignette.jpg")
                                        v.outputStream().use { f.compress(Bitmap.CompressFormat.JPEG, 80, it) }
                                        vignette = v.path
                                    }
                                } finally {
                                    release()
                                }
                            }
                        }
                        prets += Prete(out, mime, nom, vignette)
                    }
                } catch (e: Exception) {
                    // One failing file is reported, and the loop goes on with the rest.
                    Log.w("dalrilio-envoi", "copie de $u : ${e.message}")
                    refus += "« $nom » : ${e.message ?: t("lecture impossible")}"
                }
            }
            // Depot calls and both callbacks run together on the main thread.
            principal.post {
                Log.i("dalrilio-envoi", "envoi de ${prets.size} pièce(s) dans $conv (${service.court})")
                val ids = ArrayList<String>()
                prets.forEachIndexed { i, f ->
                    // le texte rejoint le premier fichier
                    val legende = if (i == 0 && service.texteAvecFichier) texte else ""
                    ids += Depot.envoyerFichier(conv, f.fichier, f.mime, f.nom, legende, f.vignette)
                }
                // Otherwise the text goes on its own, even when no file made it. A null id is not
                // kept.
                if (!service.texteAvecFichier || prets.isEmpty()) Depot.envoyer(conv, texte)?.let(ids::add)
                // This is called even with an empty list. erreur is called only when something was
                // refused.
                envoyes(ids)
                if (refus.isNotEmpty()) erreur(refus.joinToString("\n"))
            }
        }, "dalrilio-envoi").start()
    }

    private const val JOURNAL = "dalrilio-envoi"
    private val principal = Handler(Looper.getMainLooper())
}
