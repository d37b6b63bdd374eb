package ca.dalrilio.android

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.mutableStateMapOf
import ca.dalrilio.android.ui.oublierImage
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/** Dalrilio — les marques (tête, favoris, épinglées) gardées dans les préférences,
  avec une copie locale de leur photo, pour être relues sans le dépôt. */
object CacheMarques {
    private const val PREFS = "cache_marques"
    private const val CLE = "fiches"

    /**
     * Stays null until charger runs; until then garder saves nothing.
     */
    private var prefs: SharedPreferences? = null
    private var dossier: File? = null
    val fiches = mutableStateMapOf<String, Fiche>()

    fun charger(ctx: Context) {
        val c = ctx.applicationContext
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        dossier = File(c.filesDir, "marques-avatars")
        fiches.clear()
        try {
            val json = JSONObject(p.getString(CLE, "{}") ?: "{}")
            for (id in json.keys()) {
                val f = Fiche.de(json.getJSONObject(id))
                // An entry without an id is skipped.
                if (f.id.isNotEmpty()) fiches[f.id] = f
            }
        } catch (e: Exception) {
            // On unreadable JSON, entries read before the failure are kept and the rest are
            // dropped.
            Log.w("dalrilio", "cache des marques illisible : ignoré", e)
        }
        // Drops entries that are no longer marked since the last save.
        synchroniser()
    }

    private fun garder() {
        val json = JSONObject()
        for ((id, fiche) in fiches) json.put(id, fiche.json())
        // commit writes synchronously, before returning.
        prefs?.edit()?.putString(CLE, json.toString())?.commit()
    }

    /* Les marques : tête, favoris puis épinglées, sans doublon. */

    private fun marque(id: String) = id in Marques.head || id in Marques.favoris || id in Marques.epingles
    /**
     * distinct keeps the first occurrence, in the order head, favourites, pinned.
     */
    fun marques(): List<String> = (Marques.head + Marques.favoris + Marques.epingles).distinct()

    /** La conversation, reconstituée depuis sa fiche (sans membres). */
    fun conv(id: String): Conv? = fiches[id]?.conv()

    /** Le chemin de la photo recopiée, s'il existe encore. */
    fun avatar(id: String): String? = fiches[id]?.avatar?.takeIf { it.isNotEmpty() && File(it).isFile }

    /* ───────────────────────── Synchronisation depuis le dépôt ───────────────────────── */

    /** Retire les fiches qui ne sont plus des marques et reprend les autres telles que le dépôt les connaît. */
    fun synchroniser() {
        var modifie = false
        // Iterate over a copy of the keys, because entries are removed inside the loop.
        for (id in fiches.keys.toList()) {
            if (marque(id)) continue
            // A conversation that is no longer marked also loses its local photo.
            fiches.remove(id)?.avatar?.takeIf { it.isNotEmpty() }?.let { File(it).delete() }
            modifie = true
        }
        for (id in marques()) {
            val c = Depot.conv(id) ?: continue
            if (maj(c)) modifie = true
        }
        if (modifie) garder()
    }

    /** Un lot de conversations relu : n'y reprendre que les marques. */
    fun noter(convs: Collection<Conv>) {
        var modifie = false
        for (c in convs) if (marque(c.id) && maj(c)) modifie = true
        if (modifie) garder()
    }

    /** La photo d'une marque vient d'arriver : la recopier tout de suite. */
    fun noterAvatar(id: String) {
        if (marque(id)) {
            val c = Depot.conv(id) ?: return
            if (maj(c)) garder()
        }
    }

    private fun maj(c: Conv): Boolean {
        val ancien = fiches[c.id]
        var avatar = ancien?.avatar ?: ""
        var source = ancien?.avatarSource ?: ""
        val vu = Depot.avatars[c.id] ?: ""
        // Copy only when the store's path differs from the one last copied, or the local copy is
        // missing or was deleted; otherwise the existing copy is reused.
        if (vu.isNotEmpty() && (vu != source || avatar.isEmpty() || !File(avatar).isFile)) {
            // If the copy fails, the old path and source stay, so the mismatch remains and the
            // next update tries again.
            copier(c.id, vu)?.let {
                avatar = it
                source = vu
            }
        }
        val neuf =
            Fiche(
                id = c.id,
                nom = c.name.ifEmpty { c.members.joinToString(", ") }.ifEmpty { ancien?.nom ?: "" },
                apercu = c.preview,
                deMoi = c.fromMe,
                temps = if (c.time > 0) c.time else ancien?.temps ?: 0L,
                groupe = c.group,
                couleur = c.color,
                numero = c.number.ifEmpty { ancien?.numero ?: "" },
                avatar = avatar,
                avatarSource = source,
            )
        // Data class equality: when nothing changed, nothing is written.
        if (neuf == ancien) return false
        fiches[c.id] = neuf
        return true
    }

    /** Recopie la photo du dépôt dans le dossier des marques ; rend le chemin
      de la copie, ou null si elle n'a pas pu être faite. */
    private fun copier(id: String, chemin: String): String? {
        // Before charger runs there is no folder, so nothing is copied.
        val d = dossier ?: return null
        return try {
            val src = File(chemin)
            if (!src.isFile) return null
            d.mkdirs()
            val clef = empreinte(id)
            val cible = File(d, "$clef.img")
            val tmp = File(d, "$clef.tmp")
            // Writing to the temporary file first means a failed copy never leaves a half-written
            // image under the final name.
            src.copyTo(tmp, overwrite = true)
            // If the rename fails, for example when the target already exists, fall back to
            // copying over it and removing the temporary file.
            if (!tmp.renameTo(cible)) {
                tmp.copyTo(cible, overwrite = true)
                tmp.delete()
            }
            // Le fichier vient d'être remplacé : oublier l'image gardée en cache pour ce chemin.
            oublierImage(cible.path)
            cible.path
        } catch (e: Exception) {
            Log.w("dalrilio", "photo d'une marque : copie impossible", e)
            null
        }
    }

    /**
     * The file name is the SHA-1 hex of the id, always 40 characters, so any id gives a valid name
     * of the same length.
     */
    private fun empreinte(id: String) =
        MessageDigest.getInstance("SHA-1").digest(id.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** Une marque, telle qu'elle est gardée dans les préférences. */
    data class Fiche(
        val id: String,
        val nom: String,
        val apercu: String,
        val deMoi: Boolean,
        val temps: Long,
        val groupe: Boolean,
        val couleur: String,
        val numero: String,
        val avatar: String, // chemin local recopié, s'il y a une photo
        val avatarSource: String, // chemin du dépôt dont ce fichier est la copie
    ) {
        fun json() =
            JSONObject()
                .put("id", id)
                .put("nom", nom)
                .put("apercu", apercu)
                .put("de_moi", deMoi)
                .put("temps", temps)
                .put("groupe", groupe)
                .put("couleur", couleur)
                .put("numero", numero)
                .put("avatar", avatar)
                .put("avatar_source", avatarSource)

        fun conv() =
            Conv(
                id,
                nom,
                apercu,
                deMoi,
                temps,
                false,
                groupe,
                false,
                couleur,
                emptyList(),
                false,
                false,
                false,
                numero,
            )

        companion object {
            fun de(o: JSONObject) =
                Fiche(
                    id = o.chaine("id"),
                    nom = o.chaine("nom"),
                    apercu = o.chaine("apercu"),
                    deMoi = o.optBoolean("de_moi"),
                    temps = o.optLong("temps"),
                    groupe = o.optBoolean("groupe"),
                    couleur = o.chaine("couleur"),
                    numero = o.chaine("numero"),
                    avatar = o.chaine("avatar"),
                    avatarSource = o.chaine("avatar_source"),
                )
        }
    }
}
