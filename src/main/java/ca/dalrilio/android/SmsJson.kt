package ca.dalrilio.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pont SMS/MMS : conversion des lignes SMS/MMS en JSON pour le front JS.
 * Sens SMS (Telephony.Sms.TYPE): 1=recu 2=envoye 4=en-attente 5=echec 6=brouillon.
 * Sens MMS (Telephony.Mms.MESSAGE_BOX): 1=recu, autre=moi.
 */
object SmsJson {
    const val PREFIXE_CONV = "sms-"          // sms-<threadId>
    /**
     * "smsloc-" does not start with "sms-", so threadDe never reads a local bubble id as a thread.
     */
    const val PREFIXE_LOCAL = "smsloc-"      // bulle locale optimiste (envoi SMS)
    const val PREFIXE_PIECE = "mmspart-"     // mmspart-<partId>
    fun idConv(thread: Long) = PREFIXE_CONV + thread
    /**
     * Null for another prefix or a non-numeric tail: "sms-12" gives 12, "sms-x" gives null.
     */
    fun threadDe(conv: String): Long? =
        if (conv.startsWith(PREFIXE_CONV)) conv.removePrefix(PREFIXE_CONV).toLongOrNull() else null

    /**
     * Separate prefixes keep an SMS and an MMS with the same row id distinct.
     */
    fun idSms(id: Long) = "sms.$id"
    fun idMms(id: Long) = "mms.$id"
    /** media_id d une piece MMS = "mmspart-<partId>". */
    fun idPiece(id: Long) = PREFIXE_PIECE + id
    fun pieceDe(mediaId: String): Long? =
        if (mediaId.startsWith(PREFIXE_PIECE)) mediaId.removePrefix(PREFIXE_PIECE).toLongOrNull() else null

    /** SMS envoye par moi : tout type autre que 1 (recu). */
    fun smsDeMoi(type: Int) = type != 1
    /** STATUS SMS a partir du type et du statut bruts. */
    fun statutSms(type: Int, statut: Int): String? = when (type) {
        1 -> "INCOMING_COMPLETE"
        // For a sent SMS, statut 0 maps to delivered, any value from 64 up to failed, and
        // everything else, negatives included, to merely sent.
        2 -> if (statut == 0) "OUTGOING_DELIVERED" else if (statut >= 64) "OUTGOING_FAILED" else "OUTGOING_COMPLETE"
        4, 6 -> "OUTGOING_SENDING"     // en-attente / brouillon
        5 -> "OUTGOING_FAILED"         // echec
        else -> null
    }
    /**
     * Unknown boxes count as mine here, but statutMms returns null for them, so msgMms drops them.
     */
    fun mmsDeMoi(boite: Int) = boite != 1
    /** STATUS MMS (boite : 1=recu,2=envoye,4=outbox,5=echoue). */
    fun statutMms(boite: Int): String? = when (boite) {
        1 -> "INCOMING_COMPLETE"
        2 -> "OUTGOING_COMPLETE"
        4 -> "OUTGOING_SENDING"
        5 -> "OUTGOING_FAILED"
        else -> null
    }
    /** Signature de statut pour le diff d observeur : change des qu un message SMS/MMS transitionne. */
    fun signatureSms(l: LigneSms) = "${l.type}/${l.statut}"
    fun signatureMms(l: LigneMms) = "${l.boite}"

    /** Message SMS -> JSON. type/statut bruts -> status/from_me. */
    fun msgSms(l: LigneSms, nom: String?): JSONObject? {
        // An unknown type yields no status, so the row is dropped (null) rather than emitted
        // without one.
        val status = statutSms(l.type, l.statut) ?: return null
        val deMoi = smsDeMoi(l.type)
        return JSONObject()
            .put("id", idSms(l.id))
            .put("conv", idConv(l.thread))
            .put("text", l.corps)
            .put("media", "")
            .put("from_me", deMoi)
            .put("sender", if (deMoi) "" else nom ?: l.adresse)
            .put("time", l.date)
            .put("status", status)
            .put("kind", "")
    }

    /** Apercu d un MMS pour la liste des conversations (texte sinon type de piece). */
    fun apercuMms(l: LigneMms): String = when {
        // Order matters: text wins over attachments, and an MMS with both an image and audio is
        // shown as a photo.
        l.texte.isNotEmpty() -> l.texte
        l.pieces.any { it.mime.startsWith("image/") } -> "📷 Photo"
        l.pieces.any { it.mime.startsWith("audio/") } -> "🎤 Message vocal"
        l.pieces.isNotEmpty() -> "📎 Pièce jointe"
        else -> ""
    }

    /** Message MMS -> JSON (pieces -> attachments). media_id = "mmspart-<partId>". */
    fun msgMms(l: LigneMms, nom: String?): JSONObject? {
        val status = statutMms(l.boite) ?: return null
        val deMoi = mmsDeMoi(l.boite)
        // MMS dates are in seconds, so "time" is scaled by 1000 to match the millisecond SMS
        // dates, e.g. 1700000000 becomes 1700000000000.
        val o = JSONObject()
            .put("id", idMms(l.id))
            .put("conv", idConv(l.thread))
            .put("text", l.texte)
            .put("media", "")
            .put("from_me", deMoi)
            .put("sender", if (deMoi) "" else nom ?: l.de)
            .put("time", l.dateSec * 1000)
            .put("status", status)
            .put("kind", "")
        // "attachments" is present only when there are pieces; size and dimensions are always 0
        // here.
        if (l.pieces.isNotEmpty()) {
            o.put("attachments", JSONArray(l.pieces.map { p ->
                JSONObject().put("media_id", idPiece(p.id)).put("key", "").put("mime", p.mime)
                    .put("name", p.nom).put("size", 0).put("w", 0).put("h", 0)
            }))
        }
        return o
    }

    /** Ligne de conversation. preview/from_me/time du dernier message ; nom = noms non vides, sinon adresses. */
    fun conv(thread: Long, adresses: List<String>, noms: List<String>, apercu: String, deMoi: Boolean, temps: Long, nonLu: Boolean): JSONObject {
        // Groups (more than one address) and address-less threads are read-only and carry no
        // number.
        val grp = adresses.size > 1
        // Empty names are skipped; if none remain, addresses are shown instead, e.g. noms ["", ""]
        // with adresses ["+1", "+2"] gives "+1, +2".
        val nom = noms.filter { it.isNotEmpty() }.joinToString(", ").ifEmpty { adresses.joinToString(", ") }
        return JSONObject()
            .put("id", idConv(thread)).put("name", nom).put("preview", apercu).put("from_me", deMoi)
            .put("time", temps).put("unread", nonLu).put("group", grp).put("rcs", false).put("color", "")
            .put("members", JSONArray(noms))
            .put("read_only", grp || adresses.isEmpty()).put("archived", false).put("e2ee", false)
            .put("number", if (grp) "" else adresses.firstOrNull() ?: "")
    }

    /** Bulle locale optimiste apres envoi SMS (id "smsloc-*", distincte de sms.<id>). */
    fun msgLocal(tmp: String, thread: Long, texte: String, temps: Long): JSONObject =
        JSONObject().put("id", PREFIXE_LOCAL + tmp).put("conv", idConv(thread)).put("text", texte)
            .put("media", "").put("from_me", true).put("sender", "").put("time", temps)
            .put("status", "OUTGOING_COMPLETE").put("kind", "").put("tmp_id", tmp)

    /**
     * Reconciliation : un SMS est l echo de la bulle optimiste s il est envoye par moi, avec le
     * meme texte, et proche temporellement (ecart < 2 min). Evite bulle locale + echo = doublon.
     * Compare par contenu, pas par id.
     */
    fun memeEnvoi(local: JSONObject, sms: LigneSms): Boolean =
        smsDeMoi(sms.type) &&
        sms.corps == local.optString("text") &&
        kotlin.math.abs(sms.date - local.optLong("time")) < 120_000L
}
