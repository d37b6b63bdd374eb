package ca.dalrilio.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/**
 * Repère les émoji et reconnaît un message contenant uniquement un émoji.
 */

/** Repère uniquement le premier émoji du texte visible, sans dépendre d'une police ou d'une librairie externe. */
fun premierEmoji(texte: String): String? {
    val points = texte.codePoints().toArray()
    var i = 0
    while (i < points.size) {
        val x = points[i]
        // A keycap is a digit, # or * followed by U+20E3, directly or after U+FE0F.
        val cleDuClavier = (x in '0'.code..'9'.code || x == '#'.code || x == '*'.code) &&
            (points.getOrNull(i + 1) == 0x20E3 || (points.getOrNull(i + 1) == 0xFE0F && points.getOrNull(i + 2) == 0x20E3))
        if (!cleDuClavier && !debutEmoji(x)) { i++; continue }
        var fin = i + 1
        // A flag is a pair of regional indicators, so at most one more is taken.
        if (regional(x)) {
            if (points.getOrNull(fin)?.let(::regional) == true) fin++
        } else {
            // Modifiers are absorbed, and a ZWJ joins only when another emoji start follows it.
            while (true) {
                while (points.getOrNull(fin)?.let(::modificateur) == true) fin++
                if (points.getOrNull(fin) == 0x200D && points.getOrNull(fin + 1)?.let(::debutEmoji) == true) fin += 2 else break
            }
        }
        return String(points, i, fin - i)
    }
    return null
}

/** Vérifie si le texte ne contient qu'un seul émoji. */
fun emojiSeul(texte: String): Boolean {
    val visible = texte.trim(); if (visible.isEmpty()) return false
    val emoji = premierEmoji(visible) ?: return false
    // A single code point counts only in the pictographic ranges, so a lone © or arrow is refused;
    // a keycap passes because it spans several code points.
    return emoji == visible && (emoji.codePointAt(0).let { code0 ->
        emoji.codePointCount(0, emoji.length) > 1 || code0 >= 0x1F000 ||
        code0 in 0x2600..0x27BF || code0 in 0x2B05..0x2B55 || code0 in 0x2300..0x23FF
    })
}

private fun debutEmoji(c: Int) = (c in 0x1F000..0x1FAFF || c in 0x2600..0x27BF || c in 0x2300..0x23FF ||
    c in 0x2B05..0x2B55 || c in 0x2190..0x21FF || c == 0x2934 || c == 0x2935 || c in 0x25AA..0x25FE ||
    c == 0x203C || c == 0x2049 || c == 0x2122 || c == 0x2139 || c == 0x3030 || c == 0x303D ||
    c == 0x3297 || c == 0x3299 || c == 0x00A9 || c == 0x00AE) && (c !in 0x1F3FB..0x1F3FF)
private fun modificateur(c: Int) = c == 0xFE0F || c == 0xFE0E || c in 0x1F3FB..0x1F3FF || c == 0x20E3 || c in 0xE0020..0xE007F
private fun regional(c: Int) = c in 0x1F1E6..0x1F1FF

/**
 * Les notes : les miennes par service, celles des contacts Instagram, et les résultats de
 * publication et d'effacement.
 */
object Notes {

    /** Ma note, telle que rapportée par un service. */
    data class NoteMoi(
        val text: String,
        val time: Long,
        /** 0 = pas d'échéance. */
        val expires: Long,
        /** "main" ou "musique". */
        val source: String,
        val audience: Int,
        val mainText: String = "",
        val mainTime: Long = 0,
    ) {
        /**
         * expires of 0 means no deadline. Otherwise the note must expire strictly after
         * maintenant.
         */
        fun active(maintenant: Long): Boolean =
            text.isNotEmpty() && (expires == 0L || expires > maintenant)
    }

    /** Une note de contact, sur une discussion précise. */
    data class NoteContact(
        val conv: String,
        val user: String,
        val username: String,
        val text: String,
        val time: Long,
    )

    data class Resultat(val enCours: Boolean, val erreur: String? = null)

    /** Longueur maximale d'une note, par clé de service. */
    val LIMITES = mapOf(
        "instagram" to 60,
        "messenger" to 60,
        "whatsapp" to 139,
        "telegram" to 70,
        "bluesky" to 256,
        "discord" to 128,
    )

    val BIOS = setOf("whatsapp", "telegram", "bluesky", "discord")

    val miennes = mutableStateMapOf<Service, NoteMoi>()
    val contacts = mutableStateMapOf<String, NoteContact>()

    /** État de la dernière publication, par service. */
    val resultats = mutableStateMapOf<Service, Resultat>()
    var audience by mutableStateOf(0)
        private set

    private var prefs: SharedPreferences? = null
    private var seq = 0L
    private var derniereListe = 0L

    /** Délai minimal entre deux demandes de la liste des notes de contacts (15 min). */
    private const val INTERVALLE_LISTE = 900_000L
    private val attentes = HashMap<Service, String>()

    fun charger(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences("reglages", Context.MODE_PRIVATE)
        // Audience is kept to 0 or 1, even if the stored value is outside that range.
        audience = (prefs!!.getInt("notes_audience", 0)).coerceIn(0, 1)
    }

    fun choisirAudience(a: Int) {
        audience = a.coerceIn(0, 1)
        // Before charger, prefs is null and the choice is not saved.
        prefs?.edit()?.putInt("notes_audience", audience)?.apply()
    }

    /** Les services prêts qui acceptent une note. */
    fun compatibles(): List<Service> =
        Depot.services.filter { it.cle in LIMITES && Depot.etat(it) == Etat.PRET }

    /**
     * "tout" selects everything only when it is the sole entry; otherwise keys are matched one by
     * one.
     */
    fun choisis(): List<Service> =
        compatibles().filter { Marques.notesServices.let { e -> e == listOf("tout") || e.contains(it.cle) } }

    /** Une phrase pour tout le monde : elle doit tenir chez le plus étroit. */
    fun limite(services: List<Service>): Int =
        services.mapNotNull { LIMITES[it.cle] }.minOrNull() ?: 60

    /** Ma note quelque part — la plus récente qui vit encore. */
    fun actuelle(maintenant: Long = System.currentTimeMillis()): NoteMoi? =
        miennes.values.filter { it.active(maintenant) }.maxByOrNull { it.time }

    /** L'échéance de la note actuelle : la plus tardive parmi les services qui la montrent. */
    fun echeance(maintenant: Long = System.currentTimeMillis()): Long? {
        val n = actuelle(maintenant) ?: return null
        // La même phrase peut vivre ailleurs ; on ne nomme l'échéance que si elle s'impose partout.
        val autres = miennes.values.filter { it.active(maintenant) && it.text == n.text }
        // If any active note with the same text never expires, there is no deadline. Otherwise it
        // is the latest: expiries 1000 and 2000 give 2000.
        return if (autres.any { it.expires == 0L }) null else autres.maxOfOrNull { it.expires }
    }

    /** Une note musicale est-elle active quelque part ? */
    fun musicale(maintenant: Long = System.currentTimeMillis()): Boolean =
        miennes.values.any { it.source == "musique" && it.active(maintenant) }

    /** La note de contact de cette discussion, si on veut la voir — sinon rien du tout. */
    fun deContact(conv: String): NoteContact? =
        if (Marques.notesContacts) contacts[conv] else null

    /** Poser la note sur chaque service, tronquée à sa limite. */
    fun publier(texte: String, source: String = "main", services: List<Service> = choisis()): List<Service> {
        val t = texte.trim()
        // Blank text sends nothing and returns an empty list.
        if (t.isEmpty()) return emptyList()
        for (s in services) {
            // A service without a known limit is skipped and gets no command.
            val limite = LIMITES[s.cle] ?: continue
            // The counter keeps two requests sent in the same millisecond distinct, so the req
            // match in recevoir stays unambiguous.
            val req = "n${System.currentTimeMillis()}-${++seq}"
            val msg = JSONObject().put("cmd", "note_set").put("text", tronquerNote(t, limite)).put("source", source).put("req", req)
            if (s == Service.INSTAGRAM) msg.put("audience", audience)
            // Seules les notes « main » attendent un résultat.
            if (source == "main") { attentes[s] = req; resultats[s] = Resultat(true) }
            Depot.commande(s, msg)
        }
        // Returns the list as given, including services skipped for having no limit.
        return services
    }

    /** Enlever une note : la musicale là où elle est, sinon là où une note est active. */
    fun effacer(source: String = "main") {
        val maintenant = System.currentTimeMillis()
        val cibles = compatibles().filter { miennes[it]?.active(maintenant) == true }
        // Sans cible repérée, le retrait part vers les services choisis.
        val services = if (source == "musique") compatibles().filter { miennes[it]?.source == "musique" }.ifEmpty { choisis() }
        else cibles.ifEmpty { choisis() }
        for (s in services) {
            val req = "n${System.currentTimeMillis()}-${++seq}"
            val msg = JSONObject().put("cmd", "note_clear").put("req", req)
            if (source == "musique") msg.put("source", "musique")
            else {
                attentes[s] = req
                resultats[s] = Resultat(true)
            }
            Depot.commande(s, msg)
        }
    }

    /** Effacer les résultats terminés. */
    fun oublierResultats() {
        // Iterates over a copy of the keys, since the map is changed during the loop. Only
        // requests still in progress survive.
        resultats.keys.toList().forEach { if (resultats[it]?.enCours != true) resultats.remove(it) }
    }

    /** Redemander à Instagram les notes des contacts, au plus une fois par intervalle sauf si forcé. */
    fun demanderListe(force: Boolean = false) {
        if (!Marques.notesContacts) return
        if (Depot.etat(Service.INSTAGRAM) != Etat.PRET) return
        val maintenant = System.currentTimeMillis()
        if (!force && maintenant - derniereListe < INTERVALLE_LISTE) return
        // The timestamp is taken before sending, so the interval runs even if the command has no
        // effect.
        derniereListe = maintenant
        Depot.commande(Service.INSTAGRAM, JSONObject().put("cmd", "notes_list"))
    }

    fun recevoir(v: JSONObject, service: Service) {
        when (chaine(v, "ev")) {
            "note_moi" -> miennes[service] = NoteMoi(
                text = chaine(v, "text"), time = v.optLong("time", 0), expires = v.optLong("expires", 0),
                source = chaine(v, "source").ifEmpty { "main" }, audience = v.optInt("audience", 0),
                mainText = chaine(v, "main_text"), mainTime = v.optLong("main_time", 0),
            )
            "note_result" -> {
                // On ne prend le résultat que s'il répond à ce qu'on a demandé.
                val r = chaine(v, "req")
                // A reply counts only if its req matches the one last stored for this service. A
                // later publish or clear overwrites it, so replies to older requests are ignored
                // and cannot replace the current pending state.
                if (r.isEmpty() || attentes[service] != r) return
                attentes.remove(service)
                resultats[service] = if (v.optBoolean("ok")) Resultat(false)
                else Resultat(false, chaine(v, "error").ifEmpty { t("La publication a échoué.") })
            }
            "notes" -> {
                if (!Marques.notesContacts) return
                if (service != Service.INSTAGRAM) return
                val arr = v.optJSONArray("items")
                val recues = HashMap<String, NoteContact>()
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        val conv = chaine(o, "conv")
                        val text = chaine(o, "text")
                        if (conv.isEmpty() || text.isEmpty()) continue
                        // Entries are keyed by conversation, so for a repeated conv the last item
                        // wins.
                        recues[conv] = NoteContact(conv, chaine(o, "user"), chaine(o, "username"), text, o.optLong("time", 0))
                    }
                }
                // La liste remplace l'ancienne : celles qui ont quitté la liste sont parties.
                contacts.keys.toList().forEach { if (it !in recues) contacts.remove(it) }
                contacts.putAll(recues)
            }
        }
    }

    /** Le réglage a changé : désactivé, on oublie les notes des contacts. */
    fun contactsRegles(oui: Boolean) {
        if (!oui) contacts.clear()
        // Resetting to 0 lets the next demanderListe go through without waiting out the interval.
        derniereListe = 0L
    }

    /** Retirer le service : ses notes avec lui. */
    fun oublier(service: Service) {
        miennes.remove(service); resultats.remove(service); attentes.remove(service)
        // Contact notes come only from Instagram, so they go with it.
        if (service == Service.INSTAGRAM) contacts.clear()
    }

    fun vider() { miennes.clear(); contacts.clear(); resultats.clear(); attentes.clear(); derniereListe = 0L }
}
