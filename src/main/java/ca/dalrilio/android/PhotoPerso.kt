/*
 * Turns the image behind a content URI into a square contact photo saved in app storage. The URI
 * is opened three times: first for the dimensions only, to pick a sample factor, then to decode
 * the subsampled bitmap, then to read the EXIF orientation. The centered square, rotated and
 * capped at 512, becomes a JPEG whose SHA-256 names the file.
 */
package ca.dalrilio.android

/** Recadre une image quel que soit son ratio : carre centre, reduit a 512
 *  au plus, compresse en JPEG, range en contacts/<sha256[:32]>.jpg. Le nom
 *  derive du contenu. */
fun recadrerPhotoPerso(ctx: android.content.Context, uri: android.net.Uri): java.io.File {
    val resolveur = ctx.contentResolver
    val mesures = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // This decode reads bounds only, so no pixels are allocated and only outWidth and outHeight
    // are filled; the require below checks them.
    resolveur.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it, null, mesures) }
    require(mesures.outWidth > 0 && mesures.outHeight > 0) { "image illisible" }
    val echantillon = ContactsPerso.echantillon(minOf(mesures.outWidth, mesures.outHeight))
    val source = resolveur.openInputStream(uri)?.use {
        android.graphics.BitmapFactory.decodeStream(it, null,
            android.graphics.BitmapFactory.Options().apply { inSampleSize = echantillon })
    } ?: throw IllegalArgumentException("image illisible")
    // Corriger l'orientation EXIF (photos camera pivotees).
    val degres = runCatching {
        // The earlier streams are already consumed, so EXIF needs a fresh one, and any failure
        // yields no rotation.
        resolveur.openInputStream(uri)?.use {
            when (android.media.ExifInterface(it).getAttributeInt(
                android.media.ExifInterface.TAG_ORIENTATION, 1)) {
                android.media.ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                android.media.ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                android.media.ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f
    }.getOrDefault(0f)
    val (ox, oy, cote) = ContactsPerso.carreCentre(source.width, source.height)
    val matrice = android.graphics.Matrix().apply {
        if (degres != 0f) postRotate(degres)
    }
    var carre = android.graphics.Bitmap.createBitmap(source, ox, oy, cote, cote, matrice, true)
    // This only shrinks the image: a side of 800 becomes 512x512, while a side of 300 stays 300.
    if (cote > 512) carre = android.graphics.Bitmap.createScaledBitmap(carre, 512, 512, true)
    val octets = java.io.ByteArrayOutputStream().apply {
        carre.compress(android.graphics.Bitmap.CompressFormat.JPEG, 88, this)
    }.toByteArray()
    // The 0xff mask keeps negative bytes as two hex digits, and take(32) keeps the first 16 digest
    // bytes, so identical JPEG bytes always map to the same file.
    val empreinte = java.security.MessageDigest.getInstance("SHA-256").digest(octets)
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }.take(32)
    val dossier = java.io.File(ctx.filesDir, "contacts").apply { mkdirs() }
    val fichier = java.io.File(dossier, "$empreinte.jpg")
    fichier.writeBytes(octets)
    return fichier
}
