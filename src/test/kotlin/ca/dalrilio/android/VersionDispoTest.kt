/*
 * Checks how VersionDispo.lire accepts or refuses a published version file, and which addresses
 * adresseSure allows. fichier builds a valid file, and each test breaks or bends one field at a
 * time to see whether lire repairs it or returns null.
 */
package ca.dalrilio.android

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** J16 : le fichier de version publié n'est accepté que bien formé et pointant sur le dépôt. */
class VersionDispoTest {
    /**
     * Sixty-four lowercase hex characters, the length of a SHA-256 digest in hex.
     */
    private val sha = "0123456789abcdef".repeat(4)
    private val apk = "https://${VersionDispo.HOTE}/dalrilio/telecharger/dalrilio-42.apk"
    /**
     * Each pair replaces one field of the valid file; a null value removes that field.
     */
    private fun fichier(vararg remplace: Pair<String, Any?>) = JSONObject()
        .put("versionCode", 42).put("versionName", "1.4.2").put("url", apk).put("sha256", sha)
        .put("taille", 1234).put("notes", JSONObject().put("fr", " Corrections ").put("en", ""))
        .apply { remplace.forEach { (k, v) -> if (v == null) remove(k) else put(k, v) } }
        .toString()

    @Test fun unFichierBienFormeEstLu() {
        // lire trims the url and hash and lowercases the hash; an empty versionName falls back to
        // the code, "42"; a negative taille becomes 0; the empty English notes fall back to the
        // trimmed French ones.
        val v = VersionDispo.lire(fichier("url" to " $apk ", "sha256" to " ${sha.uppercase()} ",
            "versionName" to "", "taille" to -5))!!
        assertEquals(42L, v.versionCode)
        assertEquals("42", v.versionName)
        assertEquals(apk, v.url)
        assertEquals(sha, v.sha256)
        assertEquals(0L, v.taille)
        assertEquals("Corrections", v.notes(anglais = true))
        // Newer only when strictly greater: 42 beats 41 but not 42.
        assertTrue(VersionDispo.plusRecente(v, 41))
        assertFalse(VersionDispo.plusRecente(v, 42))
    }

    @Test fun unFichierDouteuxEstRefuse() {
        assertNull(VersionDispo.lire("pas du json"))
        assertNull(VersionDispo.lire(fichier("versionCode" to null)))
        assertNull(VersionDispo.lire(fichier("versionCode" to 0)))
        assertNull(VersionDispo.lire(fichier("versionCode" to -3)))
        // Sixty-three characters is too short, and g is not a hex digit.
        assertNull(VersionDispo.lire(fichier("sha256" to sha.dropLast(1))))
        assertNull(VersionDispo.lire(fichier("sha256" to sha.dropLast(1) + "g")))
        assertNull(VersionDispo.lire(fichier("sha256" to null)))
        assertNull(VersionDispo.lire(fichier("url" to "http://${VersionDispo.HOTE}/a.apk")))
    }

    @Test fun seuleUneAdresseHttpsDuDepotSansPortNiUtilisateurEstSure() {
        val h = VersionDispo.HOTE
        assertTrue(VersionDispo.adresseSure("https://${h.uppercase()}/a.apk"))
        assertFalse(VersionDispo.adresseSure("http://$h/a.apk"))
        assertFalse(VersionDispo.adresseSure("//$h/a.apk"))
        assertFalse(VersionDispo.adresseSure("https://$h.autre.example/a.apk"))
        assertFalse(VersionDispo.adresseSure("https://$h:443/a.apk"))
        assertFalse(VersionDispo.adresseSure("https://moi@$h/a.apk"))
        assertFalse(VersionDispo.adresseSure("https://$h"))
        assertFalse(VersionDispo.adresseSure("https://$h/a b.apk"))
    }
}
