/*
 * Describes one attached media file and converts it to and from JSON using the same snake_case
 * keys, so the output of json() read back through de gives an equal Piece.
 */
package ca.dalrilio.android

import org.json.JSONObject

/// Piece jointe : description d'un media (identifiant, cle, type, nom,
/// taille, dimensions).
data class Piece(
    val mediaId: String,
    val key: String,
    val mime: String,
    val name: String,
    val size: Long,
    val w: Long,
    val h: Long,
) {
    val estImage get() = mime.startsWith("image/")
    val estAudio get() = mime.startsWith("audio/")
    fun json(): JSONObject = JSONObject()
        .put("media_id", mediaId).put("key", key).put("mime", mime)
        .put("name", name).put("size", size).put("w", w).put("h", h)

    companion object {
        // Missing numeric fields become 0 through optLong.
        fun de(o: JSONObject) = Piece(
            chaine(o, "media_id"), chaine(o, "key"), chaine(o, "mime"),
            chaine(o, "name"), o.optLong("size"), o.optLong("w"), o.optLong("h"))
    }
}
