package ca.dalrilio.android.ui

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val PIXELS_RETRO = 32

/** Cache d'images decodees, borne en octets (4 octets par pixel). */
private val cache = object : LruCache<String, ImageBitmap>(48 * 1024 * 1024) {
    // Weight in bytes against the 48 MiB budget: a 1024x1024 image counts 4 MiB.
    override fun sizeOf(key: String, value: ImageBitmap): Int =
        value.width * value.height * 4
}

/** Oublie les images lues par `content:`. */
fun oublierImagesContenu() {
    // Works on a snapshot, so removing entries does not disturb the iteration.
    cache.snapshot().keys.filter { it.startsWith("content:") }.forEach { cache.remove(it) }
}

/** Oublie toutes les variantes en cache d'une image. */
fun oublierImage(chemin: String) {
    cache.snapshot().keys.filter { it.startsWith("$chemin@") }.forEach { cache.remove(it) }
}

/**
 * Decode une image locale a une taille d'affichage moderee (evite de charger
 * une image de plusieurs megapixels en memoire). `content:` est lu par un
 * flux ; sinon le chemin fichier attendu. `cote` est le cote minimal vise
 * apres echantillonnage ; `pixels > 0` decoupe au centre et reduit a ce carre exact.
 */
internal fun decoder(
    chemin: String, cote: Int, resolveur: ContentResolver, pixels: Int = 0
): ImageBitmap? {
    // Each size and pixel variant gets its own key, and `oublierImage` finds them all by the
    // `chemin@` prefix.
    val cle = if (pixels > 0) "$chemin@$cote@px$pixels" else "$chemin@$cote"
    cache.get(cle)?.let { return it }
    // Any failure, out-of-memory included, gives null and nothing is cached, so a later call tries
    // again.
    return try {
        val contenu = chemin.startsWith("content:")
        // D'abord les dimensions seules, pour calculer l'echantillonnage.
        val bornes = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        lire(contenu, resolveur, chemin, bornes)
        var facteur = 1
        // Doubles the factor while both halved sides still reach `cote`. Example: 4000x3000 with
        // `cote` 1024 stops at 2 and decodes 2000x1500. If the bounds pass fails, both sides are
        // -1 and the factor stays 1.
        while (bornes.outWidth / (facteur * 2) >= cote && bornes.outHeight / (facteur * 2) >= cote)
            facteur *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = facteur }
        val brut = lire(contenu, resolveur, chemin, options) ?: return null
        val final = if (pixels > 0) {
            // Centre square: 2000x1500 gives a 1500 side, offset 250 from the left and 0 from the
            // top.
            val carre = minOf(brut.width, brut.height)
            val decoupe = Bitmap.createBitmap(
                brut, (brut.width - carre) / 2, (brut.height - carre) / 2, carre, carre
            )
            Bitmap.createScaledBitmap(decoupe, pixels, pixels, true)
        } else brut
        final.asImageBitmap().also { cache.put(cle, it) }
    } catch (e: Throwable) { null }
}

private fun lire(
    contenu: Boolean, resolver: ContentResolver, uri: String, options: BitmapFactory.Options
): Bitmap? = if (contenu) {
    resolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it, null, options) }
} else {
    BitmapFactory.decodeFile(uri, options)
}

/** Affiche une image depuis un chemin fichier ou un `content:`. */
@Composable
fun ImageFichier(
    chemin: String,
    modifier: Modifier = Modifier,
    cote: Int = 1024,
    contentScale: ContentScale = ContentScale.Crop,
    filtre: ColorFilter? = null,
    pixels: Int = 0,
    enAttente: @Composable () -> Unit = {},
) {
    val contexte = LocalContext.current
    val resolveur = contexte.applicationContext.contentResolver
    // Must build the same key as `decoder`, or the first frame never finds the cached image.
    val cleCache = if (pixels > 0) "$chemin@$cote@px$pixels" else "$chemin@$cote"
    // Valeur initiale prise dans le cache, si l'image y est deja.
    val depuisCache = cache.get(cleCache)
    val bitmap by produceState<ImageBitmap?>(initialValue = depuisCache, chemin, cote, pixels) {
        // Decodage hors du fil principal, seulement si le cache n'a rien donne.
        value = depuisCache
        if (value == null) {
            value = withContext(Dispatchers.IO) { decoder(chemin, cote, resolveur, pixels) }
        }
    }
    // Until a bitmap exists, the placeholder gets the same modifier, so the layout keeps its size.
    bitmap?.let {
        Image(
            bitmap = it,
            contentDescription = null,
            modifier = modifier,
            contentScale = contentScale,
            colorFilter = filtre,
            // Avec `pixels`, les pixels doivent rester nets, pas lisses.
            filterQuality = if (pixels > 0) FilterQuality.None
                            else DrawScope.DefaultFilterQuality,
        )
    } ?: Box(modifier, propagateMinConstraints = false) { enAttente() }
}
