package ca.dalrilio.android

import org.json.JSONArray
import org.json.JSONObject

// Un membre de la mosaïque de conversation : nom, couleur de repli, et le chemin
// de la photo (null si absent). liste() ne garde que les 4 premiers.
data class MembreMosaique(val nom: String, val couleur: String, val photo: String?) {

    /**
     * A null photo is written as "", which liste() reads back as null.
     */
    fun json() = JSONObject()
        .put("name", nom)
        .put("color", couleur)
        .put("path", photo ?: "")

    companion object {
        fun liste(a: JSONArray?): List<MembreMosaique> {
            if (a == null) return emptyList()
            // Non-object entries are dropped before take(4), and missing fields become "".
            return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                .map { MembreMosaique(it.optString("name"),
                                      it.optString("color"),
                                      it.optString("path").takeIf(String::isNotEmpty)) }
                .take(4)
        }
    }
}
