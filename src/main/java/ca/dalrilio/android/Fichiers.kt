package ca.dalrilio.android

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

/** Ouvre un fichier avec une app capable (visionneuse / lecteur /
 *  navigateur PDF…). Android ne sait pas ouvrir un chemin brut : on le passe par un
 *  [FileProvider] (`content://`). */
object Fichiers {

    /** Tente d'ouvrir `chemin` ; un toast si le fichier manque ou si aucune app. */
    fun ouvrir(ctx: Context, chemin: String, mime: String, nom: String): Boolean {
        val f = File(chemin)
        // Directories fail here as well as missing paths, before any URI is built.
        if (!f.isFile) { Toast.makeText(ctx, t("Fichier introuvable"), Toast.LENGTH_LONG).show(); return false }
        val uri = try {
            // The authority must equal the one the FileProvider is declared with, or no URI is
            // returned.
            FileProvider.getUriForFile(ctx, "${ctx.packageName}.fichiers", f)
        } catch (e: IllegalArgumentException) {
            // chemin hors des racines du FileProvider
            Toast.makeText(ctx, t("Impossible d'ouvrir ce fichier"), Toast.LENGTH_LONG).show(); return false
        }
        val type = typeDe(mime, nom.ifEmpty { f.name })
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, type)
            // ClipData : la permission (FLAG_GRANT_READ_URI_PERMISSION) suit l'URI
            // jusqu'à l'app cible.
            clipData = ClipData.newUri(ctx.contentResolver, nom.ifEmpty { f.name }, uri)
            // NEW_TASK lets a non-activity context start the viewer.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try { ctx.startActivity(intent); true }
        catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, t("Aucune app pour ouvrir ce fichier"), Toast.LENGTH_LONG).show(); false
        }
        catch (e: SecurityException) {
            Toast.makeText(ctx, t("Impossible d'ouvrir ce fichier"), Toast.LENGTH_LONG).show(); false
        }
    }

    /** MIME explicite si fourni, sinon déduit de l'extension (jamais laissé vide). */
    private fun typeDe(mime: String, nom: String): String {
        // octet-stream counts as unknown so the extension can give a better type.
        if (mime.isNotEmpty() && mime != "application/octet-stream") return mime
        // Without a dot the extension is empty; "photo.JPG" gives "jpg", looked up as
        // "image/jpeg".
        val ext = nom.substringAfterLast('.', "").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: mime.ifEmpty { "*/*" }
    }
}
