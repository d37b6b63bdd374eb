package ca.dalrilio.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * Logique pure de l'annuaire (plusieurs conversations = une personne) :
 * nettoyage, union, lecture et écriture JSON.
 */
object Personnes {
    /** Ids non vides, de 64 octets au plus et uniques ; convs non vides, de
     *  512 octets au plus, jamais réparties entre deux personnes, 32 au plus ;
     *  personnes à ≥ 2 convs seulement, 2000 au plus. */
    fun nettoyer(l: List<Personne>): List<Personne> {
        val res = mutableListOf<Personne>()
        val vues = HashSet<String>()
        for (p in l) {
            // Limits are in UTF-8 bytes, not characters: 32 two-byte characters already reach 64.
            if (p.id.isEmpty() || p.id.toByteArray(Charsets.UTF_8).size > 64) continue
            // The first person with a given id wins; later duplicates are dropped.
            if (res.any { it.id == p.id }) continue
            val convs = mutableListOf<String>()
            for (c in p.convs) {
                // Order matters: a conv already kept by an earlier person is removed from later
                // ones.
                if (c.isEmpty() || c.toByteArray(Charsets.UTF_8).size > 512
                    || c in vues || c in convs) continue
                if (convs.size >= 32) break
                convs += c
            }
            // A dropped person does not reserve its convs, so later persons may still keep them.
            if (convs.size >= 2) {
                vues += convs
                // Principal conservé seulement s'il pointe une conv gardée.
                res += Personne(
                    p.id, convs,
                    if (convs.contains(p.principal)) p.principal else ""
                )
            }
            // Checked after adding, so at most 2000 persons are returned.
            if (res.size >= 2000) break
        }
        return res
    }

    /** Refus de fusion : normalisés en paire triée, auto-paires écartées,
     *  dédupliqués, 5000 au plus. */
    fun nettoyerRefus(l: List<Pair<String, String>>): List<Pair<String, String>> {
        val res = mutableListOf<Pair<String, String>>()
        for ((a, b) in l) {
            if (a.isEmpty() || b.isEmpty() || a == b) continue
            // Sorting makes (b, a) and (a, b) one entry.
            val p = ranger(a, b)
            if (p !in res) res += p
            if (res.size >= 5000) break
        }
        return res
    }

    fun ranger(a: String, b: String): Pair<String, String> =
        if (b < a) b to a else a to b

    /**
     * Union de deux annuaires : les personnes de [dabord] restent telles
     * quelles ; celles de [ensuite] à id nouveau s'ajoutent, privées des
     * convs déjà rattachées dans [dabord].
     */
    fun unir(dabord: List<Personne>, ensuite: List<Personne>): List<Personne> {
        val connues = dabord.flatMap { it.convs }.toSet()
        val res = dabord.toMutableList()
        for (p in ensuite) {
            // An id already present in dabord is skipped whatever its convs.
            if (dabord.any { it.id == p.id }) continue
            val libres = p.convs.filter { it !in connues }
            // If fewer than two convs remain, nettoyer drops this person.
            res += p.copy(convs = libres)
        }
        return nettoyer(res)
    }

    fun lire(a: JSONArray?): List<Personne> {
        if (a == null) return emptyList()
        val out = mutableListOf<Personne>()
        for (i in 0 until a.length()) {
            // Malformed entries are skipped rather than failing the whole read.
            val o = a.opt(i) as? JSONObject ?: continue
            val id = o.opt("id") as? String ?: continue
            val ca = o.optJSONArray("convs") ?: continue
            val convs = mutableListOf<String>()
            for (j in 0 until ca.length()) (ca.opt(j) as? String)?.let { convs += it }
            val principal = o.opt("principal") as? String ?: ""
            out += Personne(id, convs, principal)
        }
        return nettoyer(out)
    }

    fun lireRefus(a: JSONArray?): List<Pair<String, String>> {
        if (a == null) return emptyList()
        val out = mutableListOf<Pair<String, String>>()
        for (i in 0 until a.length()) {
            val paire = a.opt(i) as? JSONArray ?: continue
            if (paire.length() != 2) continue
            val p0 = paire.opt(0) as? String ?: continue
            val p1 = paire.opt(1) as? String ?: continue
            out += p0 to p1
        }
        return nettoyerRefus(out)
    }

    fun json(l: List<Personne>): JSONArray = JSONArray().apply {
        for (p in l) put(
            JSONObject().put("id", p.id).put("convs", JSONArray(p.convs)).apply {
                // Omis si vide.
                if (p.principal.isNotEmpty()) put("principal", p.principal)
            }
        )
    }

    fun jsonRefus(l: List<Pair<String, String>>): JSONArray = JSONArray().apply {
        for ((a, b) in l) put(JSONArray().put(a).put(b))
    }

    /** Identifiant opaque de personne : « p », horodatage ms et quatre
     *  chiffres hexadécimaux aléatoires. */
    fun nouvelId(): String {
        val t = System.currentTimeMillis()
        // Values run from 0 to 65534, zero-padded: 42 gives "002a".
        val r = String.format("%04x", (Math.random() * 0xffff).toInt())
        return "p$t$r"
    }
}
