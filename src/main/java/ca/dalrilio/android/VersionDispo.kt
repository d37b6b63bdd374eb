/*
 * Describes an Android release announced by a small JSON document. lire parses and validates that
 * document, adresseSure limits the APK URL to the fixed host over https, and plusRecente compares
 * the release's versionCode with the installed one.
 */
package ca.dalrilio.android

import java.net.URI
import org.json.JSONObject

/**
 * La version Android publiée sur le canal propre de Dalrilio : un petit JSON, puis l'APK lui-même.
 */
data class VersionDispo(
    val versionCode: Long,
    val versionName: String,
    val url: String,
    val sha256: String,
    val taille: Long,
    val notesFr: String,
    val notesEn: String,
) {
    /**
     * Falls back to the other language when the requested notes are blank, so a release with only
     * French notes still shows text in English.
     */
    fun notes(anglais: Boolean): String =
        if (anglais) notesEn.ifBlank { notesFr } else notesFr.ifBlank { notesEn }

    companion object {
        const val HOTE = "depot-dalrilio.example"
        const val ADRESSE_VERSION = "https://$HOTE/dalrilio/telecharger/version.json"

        private val HEX64 = Regex("^[0-9a-f]{64}$")

        /**
         * Returns null instead of throwing when the JSON is malformed, the versionCode is not
         * positive, adresseSure rejects the URL, or the hash is not 64 hex characters. A missing
         * versionName becomes the code, e.g. "42", and a negative taille becomes 0.
         */
        fun lire(json: String): VersionDispo? {
            val o = try { JSONObject(json) } catch (e: Exception) { return null }
            val code = o.optLong("versionCode", 0)
            if (code <= 0) return null
            val url = o.optString("url", "").trim()
            if (!adresseSure(url)) return null
            // The hash is lowercased before matching, so an uppercase hash is still accepted.
            val sha = o.optString("sha256", "").trim().lowercase()
            if (!HEX64.matches(sha)) return null
            val notes = o.optJSONObject("notes")
            return VersionDispo(
                versionCode = code,
                versionName = o.optString("versionName", "").trim().ifEmpty { code.toString() },
                url = url,
                sha256 = sha,
                taille = o.optLong("taille", 0L).coerceAtLeast(0L),
                notesFr = notes?.optString("fr", "")?.trim() ?: "",
                notesEn = notes?.optString("en", "")?.trim() ?: "",
            )
        }

        /** Même domaine, https, pas d'utilisateur, pas de port, chemin non vide. */
        fun adresseSure(url: String): Boolean {
            val u = try { URI(url) } catch (e: Exception) { return false }
            // URI yields port -1 when no port is written, so any explicit port, even 443, is
            // refused. Scheme and host are compared case-insensitively.
            return u.scheme.equals("https", true) &&
                u.host.equals(HOTE, true) &&
                u.port == -1 &&
                u.userInfo == null &&
                !u.path.isNullOrEmpty()
        }

        /**
         * A null release, which lire returns on bad input, never counts as newer.
         */
        fun plusRecente(publiee: VersionDispo?, installee: Long): Boolean =
            publiee != null && publiee.versionCode > installee
    }
}
