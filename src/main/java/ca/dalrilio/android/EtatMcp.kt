package ca.dalrilio.android

import org.json.JSONObject

/** État du pont MCP, lu depuis un objet JSON. */
data class EtatMcp(
    val ouvert: Boolean,
    val jeton: String,
    val envoi: Boolean,
    val port: Int,
    val chemin: String,
    val adresses: List<String>,
    val ecoute: Boolean,
    val erreur: String?,
) {
    companion object {
        /**
         * Missing keys fall back to port 47810, path "/mcp" and a null error when empty.
         */
        fun lire(v: JSONObject): EtatMcp {
            // A missing array gives no addresses; empty strings inside it are dropped too.
            val ad = v.optJSONArray("adresses")
            return EtatMcp(
                ouvert = v.optBoolean("ouvert"),
                jeton = v.chaine("jeton"),
                envoi = v.optBoolean("envoi"),
                port = v.optInt("port", 47810),
                chemin = v.chaine("chemin").ifEmpty { "/mcp" },
                adresses = if (ad == null) emptyList()
                           else (0 until ad.length()).map { ad.optString(it) }.filter { it.isNotEmpty() },
                ecoute = v.optBoolean("ecoute"),
                erreur = v.chaine("erreur").ifEmpty { null },
            )
        }
    }

    // le jeton est secret : il n'apparaît jamais dans toString.
    override fun toString() = "EtatMcp(ouvert=$ouvert, jeton=…, envoi=$envoi, port=$port)"

    /** Adresses du pont pour l'hôte donné et chaque adresse connue, sans doublon. */
    fun urls(hote: String): List<String> = (listOf(hote) + adresses)
        .filter { it.isNotEmpty() }
        .map { h -> if (':' in h && !h.startsWith("[")) "[$h]" else h } // IPv6 entre crochets
        .map { h -> "http://$h:$port$chemin" }
        .distinct()
}
