/*
 * Holds one conversation row and converts it to and from org.json objects. json() always writes
 * the fourteen core fields, then adds each optional field only when it differs from its default.
 * de reads the same snake_case keys back, so the two methods must keep matching key names. A
 * missing optional boolean or number reads back as false or 0, the constructor default.
 */
package ca.dalrilio.android

import org.json.JSONArray
import org.json.JSONObject

/** Ligne de conversation (vue liste), sérialisable en JSON. */
data class Conv(
    val id: String,
    val name: String,
    val preview: String,
    val fromMe: Boolean,
    val time: Long,
    val unread: Boolean,
    val group: Boolean,
    val rcs: Boolean,
    val color: String,
    val members: List<String>,
    val readOnly: Boolean,
    val archived: Boolean,
    val e2ee: Boolean,
    val number: String,
    val large: Boolean = false,
    // famille de thread ; vide par défaut, n'est écrite dans le JSON que si renseignée.
    val kind: String = "",
    val announce: Boolean = false,
    val parent: String = "",
    val parentName: String = "",
    val section: String = "",
    val sectionOrder: Int = 0,
    // ordre d'affichage du chat ; 0 = absent.
    val order: Int = 0,
    // mentions non lues ; jamais négatif à la lecture, 0 = aucune.
    val mentions: Int = 0,
    val request: Boolean = false,
) {
    /**
     * Derived from id on every access and not stored, so json() never writes it.
     */
    val service: Service get() = Service.de(id)

    fun json(): JSONObject {
        val o = JSONObject()
            .put("id", id).put("name", name).put("preview", preview)
            .put("from_me", fromMe).put("time", time).put("unread", unread)
            .put("group", group).put("rcs", rcs).put("color", color)
            .put("members", JSONArray(members)).put("read_only", readOnly)
            .put("archived", archived).put("e2ee", e2ee).put("number", number)
        // Optional keys are left out at their default to keep the object small; de gets the same
        // defaults back because optBoolean and optInt return false and 0 for a missing key.
        if (large) o.put("large", true)
        if (kind.isNotEmpty()) o.put("kind", kind)
        if (announce) o.put("announce", true)
        if (parent.isNotEmpty()) o.put("parent", parent)
        if (parentName.isNotEmpty()) o.put("parent_name", parentName)
        if (section.isNotEmpty()) o.put("section", section)
        // A value of 0 is never written, and reading the missing key gives 0 again, so the round
        // trip keeps the value.
        if (sectionOrder != 0) o.put("section_order", sectionOrder)
        if (order != 0) o.put("order", order)
        // A negative count is still written, since it is not 0, but de clamps it: -3 reads back as
        // 0.
        if (mentions != 0) o.put("mentions", mentions)
        if (request) o.put("request", true)
        return o
    }

    companion object {
        /**
         * The first fifteen arguments are positional and follow the constructor order, so
         * reordering the constructor's properties would break this call.
         */
        fun de(o: JSONObject) = Conv(
            chaine(o, "id"), chaine(o, "name"), chaine(o, "preview"),
            o.optBoolean("from_me"), o.optLong("time"), o.optBoolean("unread"),
            o.optBoolean("group"), o.optBoolean("rcs"), chaine(o, "color"),
            chaines(o.optJSONArray("members")), o.optBoolean("read_only"),
            o.optBoolean("archived"), o.optBoolean("e2ee"), chaine(o, "number"),
            o.optBoolean("large"),
            kind = chaine(o, "kind"), announce = o.optBoolean("announce"),
            parent = chaine(o, "parent"), parentName = chaine(o, "parent_name"),
            section = chaine(o, "section"), sectionOrder = o.optInt("section_order"),
            order = o.optInt("order"),
            mentions = o.optInt("mentions").coerceAtLeast(0),
            request = o.optBoolean("request"),
        )
    }
}
