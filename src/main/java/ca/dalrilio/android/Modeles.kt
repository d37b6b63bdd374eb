package ca.dalrilio.android

import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Préfixe les identifiants (conv, media_id, id des nids item/items) avec le préfixe du service. */
fun prefixerMeta(v: JSONObject, service: Service) {
    // Prefixing is idempotent: strings that already start with the prefix are left alone, as are
    // empty strings and non-string values.
    val p = service.prefixe
    fun walk(o: Any?, itemSlot: Boolean) {
        when (o) {
            is JSONObject -> o.keys().asSequence().toList().forEach { k ->
                val e = o.get(k)
                // Dans un nid "item"/"items", "id" est aussi préfixé.
                if (k == "conv" || k == "media_id" || (itemSlot && k == "id")) {
                    if (e is String && e.isNotEmpty() && !e.startsWith(p)) o.put(k, p + e)
                }
                // The item flag applies only to direct children of "item"/"items"; arrays pass it
                // on to their elements, and anything nested deeper resets it.
                walk(e, k == "item" || k == "items")
            }
            is JSONArray -> (0 until o.length()).forEach { walk(o.get(it), itemSlot) }
        }
    }
    walk(v, false)
}

/** Retire le préfixe de service de conv/media_id/msg/id ; renvoie le dernier service reconnu. */
@Throws(JSONException::class)
fun deprefixerMeta(v: JSONObject): Service? {
    var service: Service? = null
    // Only top-level keys are handled. When several keys carry prefixes, the returned service
    // comes from the last matching key in this order.
    for (k in listOf("conv", "media_id", "msg", "id")) {
        val s = v.opt(k) as? String ?: continue
        val svc = Service.prefixeDe(s) ?: continue
        v.put(k, s.removePrefix(svc.prefixe))
        service = svc
    }
    return service
}

/** Libellé lisible d'un statut de message. */
fun statut(s: String): String = when {
    s == "ENVOI" -> t("Envoi…")
    // Exact local states come first. Failure is tested before READ, so a status naming both still
    // reads as a failure.
    s == "ÉCHEC" || s.contains("FAILED") -> t("Échec")
    s.contains("READ") -> t("Lu")
    s.contains("DELIVERED") -> t("Distribué")
    s.contains("COMPLETE") -> t("Envoyé")
    s.contains("SENDING") || s.contains("YET_TO_SEND") -> t("Envoi…")
    else -> ""
}

/** Coche d'une bulle sortante (échecs, envois en file, lu, distribué, envoyé). */
fun coche(m: Msg): Coche = when {
    !m.fromMe -> Coche.AUCUNE
    // Message entrant : pas une bulle sortante.
    m.status.startsWith("INCOMING") -> Coche.AUCUNE
    // The local "ÉCHEC"/"ENVOI" states override any substring match. Failures rank above read,
    // delivered, queued and sent, so a mixed status shows the failure.
    m.status == "ÉCHEC" -> Coche.ECHEC
    m.status == "ENVOI" -> Coche.ENVOI
    m.status.contains("FAILED") || m.status.contains("CANCELED") || m.status.contains("CANCELLED") ->
        Coche.ECHEC
    m.status.contains("READ") || m.status.contains("DISPLAYED") -> Coche.LU
    m.status.contains("DELIVERED") -> Coche.DISTRIBUE
    m.status.contains("SENDING") || m.status.contains("YET_TO_SEND") || m.status.contains("RESENDING") ||
        m.status.contains("AWAITING_RETRY") -> Coche.ENVOI
    m.status.contains("COMPLETE") || m.status.contains("SENT") -> Coche.ENVOYE
    else -> Coche.AUCUNE
}

/**
 * An absent key and JSON null both become "".
 */
fun JSONObject.chaine(k: String): String = opt(k)?.takeIf { it != JSONObject.NULL }?.toString() ?: ""

@JvmName("chaineDe")
fun chaine(o: JSONObject, k: String): String = o.chaine(k)

@JvmName("chainesDe")
fun chaines(a: JSONArray?): List<String> = a.chaines()

/** Liste de chaînes d'un tableau JSON optionnel. */
fun JSONArray?.chaines(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull {
        // Null entries are dropped and other values are stringified, so the list can be shorter
        // than the array.
        opt(it)?.takeIf { x -> x != JSONObject.NULL }?.toString()
    }
}

/** Un numéro de téléphone ? — au moins trois chiffres, et seulement des chiffres, espaces ou « +-(). ». */
fun estNumero(s: String): Boolean {
    // For example, "12-3" is accepted, while "12" and "a123" are not.
    val chiffres = s.count { it.isDigit() }
    if (chiffres < 3) return false
    return s.all { it.isDigit() || it in " +-()." }
}

/** Minuscules + pliage des diacritiques, pour une recherche insensible à la casse/accents. */
fun plier(s: String): String =
    Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace("\\p{Mn}+".toRegex(), "")
