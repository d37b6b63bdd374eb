package ca.dalrilio.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import androidx.compose.ui.graphics.asAndroidBitmap
import ca.dalrilio.android.ui.decoder
import ca.dalrilio.android.ui.placesMosaique

// Images rondes des notifications, raccourcis et écrans de la voiture (bitmaps, hors Compose).

private const val COTE = 128

/** Un disque plein. */
private fun disque(couleur: Int): Bitmap {
    val b = Bitmap.createBitmap(COTE, COTE, Bitmap.Config.ARGB_8888)
    Canvas(b).drawCircle(COTE / 2f, COTE / 2f, COTE / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = couleur })
    return b
}

/** [src] recadré au centre et découpé en rond, au côté [cote]. */
private fun rond(src: Bitmap, cote: Int = COTE): Bitmap {
    val carre = minOf(src.width, src.height)
    val mise = Bitmap.createScaledBitmap(
        Bitmap.createBitmap(src, (src.width - carre) / 2, (src.height - carre) / 2, carre, carre), cote, cote, true)
    val b = Bitmap.createBitmap(cote, cote, Bitmap.Config.ARGB_8888)
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(mise, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
    Canvas(b).drawCircle(cote / 2f, cote / 2f, cote / 2f, p)
    return b
}

/** La tuile d'un groupe automatique : un disque de sa couleur (celle du thème EGA si [ega]). */
fun imageGroupe(g: GroupeAuto, ega: Boolean): Bitmap? =
    disque(0xFF000000.toInt() or (if (ega) g.fondEga else g.fond).toInt())

/** L'avatar au [chemin] (fichier ou URI content://) en rond ; null si absent ou illisible. */
fun avatarRond(ctx: Context, chemin: String?): Bitmap? {
    if (chemin.isNullOrEmpty()) return null
    val img = decoder(chemin, COTE, ctx.contentResolver) ?: return null
    return rond(img.asAndroidBitmap())
}

/** La mosaïque ronde d'un groupe : jusqu'à 4 membres, chacun sa photo ou un disque de sa couleur. */
fun mosaiqueRonde(ctx: Context, m: List<MembreMosaique>?): Bitmap? {
    if (m.isNullOrEmpty()) return null
    val forme = placesMosaique(m.size)
    val cote = (forme.cote * COTE).toInt()
    val b = Bitmap.createBitmap(COTE, COTE, Bitmap.Config.ARGB_8888)
    val toile = Canvas(b)
    m.take(4).zip(forme.places).forEach { (membre, place) ->
        val image = membre.photo?.let { avatarRond(ctx, it) }
            ?: disque(runCatching { android.graphics.Color.parseColor(membre.couleur) }.getOrDefault(0xFF8A8F98.toInt()))
        toile.drawBitmap(rond(image, cote), place.first * COTE, place.second * COTE, null)
    }
    return b
}
