package ca.dalrilio.android

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/** Un message réduit à l'affichage.
 *  `attachments` 0..n pièces ; `reactions` peut être vide ; `apercu`
 *  = aperçu de lien (ou null) ; `mentionsMe` = une mention te
 *  vise ; `replyToMe` = réponse à ton message. */
data class Msg(
    val id: String, val conv: String, val text: String, val media: String,
    val fromMe: Boolean, val sender: String, val time: Long, val status: String,
    val kind: String, val tmpId: String, val attachments: List<Piece>,
    val reactions: List<Reaction>, val apercu: LienApercu? = null,
    val mentionsMe: Boolean = false, val replyToMe: Boolean = false,
    /** Identifiant de l'auteur. */
    val senderId: String = "",
) {
    val local: Boolean get() = id == tmpId

    /** temp local reconcilié face à son éventuel copain serveur. */
    fun localPour(m: Msg): Boolean {
        // Only a local temp can match, and only against a non-local copy; two locals or two server
        // messages never pair.
        if (!local || m.local) return false
        // A shared tmpId decides the match; an empty tmpId on the other copy falls through to the
        // heuristic.
        if (m.tmpId.isNotEmpty() && tmpId == m.tmpId) return true
        // Fallback: own message, same text, same attachment count, under 10 minutes apart (600_000
        // ms), so 9 min matches and 10 min does not.
        return m.fromMe && text == m.text &&
            attachments.size == m.attachments.size && abs(m.time - time) < 600_000L
    }

    /** Forme cache JSON. */
    fun json(): JSONObject {
        val j = JSONObject().put("id", id).put("conv", conv).put("text", text).put("media", media)
            .put("from_me", fromMe).put("sender", sender).put("time", time).put("status", status).put("kind", kind)
        // Empty or false fields are left out; optBoolean reads absent keys back as false.
        if (tmpId.isNotEmpty()) j.put("tmp_id", tmpId)
        if (attachments.isNotEmpty()) j.put("attachments", JSONArray(attachments.map { it.json() }))
        if (reactions.isNotEmpty()) j.put("reactions", JSONArray(reactions.map {
            JSONObject().put("emoji", it.emoji).put("sender", it.sender).put("from_me", it.fromMe)
        }))
        apercu?.let { j.put("link_preview", it.json()) }
        if (mentionsMe) j.put("mentions_me", true)
        if (replyToMe) j.put("reply_to_me", true)
        if (senderId.isNotEmpty()) j.put("sender_id", senderId)
        return j
    }

    /** Aperçu de liste : texte, marqueurs média, ou pièce jointe. */
    fun apercu(): String {
        if (text.isNotEmpty()) return text
        return when {
            // Image wins over audio when both kinds are attached.
            attachments.any { it.estImage } -> t("📷 Photo")
            attachments.any { it.estAudio } -> t("🎤 Message vocal")
            // Media with no recognised attachment still shows as an attachment.
            attachments.isEmpty() && media.isEmpty() -> ""
            else -> t("📎 Pièce jointe")
        }
    }

    companion object {
        fun de(o: JSONObject): Msg {
            val att = o.optJSONArray("attachments")
            val rx = o.optJSONArray("reactions")
            val bodyId = o.chaine("id")
            // Un message système remplace le texte par son libellé.
            val sysLabel = texteSysteme(o.chaine("system"))
            return Msg(
                id = bodyId, conv = o.chaine("conv"), text = sysLabel ?: o.chaine("text"),
                media = o.chaine("media"), fromMe = o.optBoolean("from_me"),
                sender = o.chaine("sender"), time = o.optLong("time"),
                status = o.chaine("status"), kind = o.chaine("kind"),
                tmpId = o.chaine("tmp_id"),
                attachments = (0 until (att?.length() ?: 0)).map { Piece.de(att!!.getJSONObject(it)) },
                reactions = (0 until (rx?.length() ?: 0)).map {
                    val r = rx!!.getJSONObject(it)
                    Reaction(r.chaine("emoji"), r.chaine("sender"), r.optBoolean("from_me"))
                }.filter { it.emoji.isNotEmpty() },
                apercu = LienApercu.de(o.optJSONObject("link_preview")),
                mentionsMe = o.optBoolean("mentions_me"),
                replyToMe = o.optBoolean("reply_to_me"),
                senderId = o.chaine("sender_id"),
            )
        }
    }
}

/** Une réaction : l'emoji, qui l'a posée, et si c'est moi. */
data class Reaction(val emoji: String, val sender: String, val fromMe: Boolean)
