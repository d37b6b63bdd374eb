package ca.dalrilio.android

import kotlin.jvm.Volatile

/**
 * Contacts personnels : fiches (nom, photo, google) indexées par clé.
 * Pur, testable sans Android.
 */
object ContactsPerso {
    private const val MAX_FICHES = 5000
    private const val MAX_NOM = 256
    private const val MAX_PHOTO = 1024
    private const val MAX_CLE = 512
    private const val COTE_PHOTO = 512   // côté cible par défaut du sous-échantillonnage

    /** Taille (côté) de l'image à centrer-rogner en carré : la plus petite des deux dimensions. Pur, testable sans Android. */
    fun carreCentre(l: Int, h: Int): Triple<Int, Int, Int> {
        val cote = minOf(l, h)
        // For example, 400×300 gives (50, 0, 300), the x offset, y offset and side.
        return Triple((l - cote) / 2, (h - cote) / 2, cote)
    }

    /** Facteur de sous-échantillonnage (puissance de 2) pour décoder sans OOM : le plus grand tel qu'après division le côté reste ≥ cible. Pur. */
    fun echantillon(cote: Int, cible: Int = COTE_PHOTO): Int {
        var s = 1
        // For example, cote 2000 and cible 512 give 2, because 2000/4 = 500 < 512. Any cote below
        // cible gives 1.
        while (cote / (s * 2) >= cible) s *= 2
        return s
    }

    /** Résolveur injecté : chemin → chemin local. Le core reste Android-free. */
    @Volatile var resoudre: ((String) -> String?)? = null

    /** Chemin d'un fichier existant → tel quel ; sinon via le résolveur (null s'il n'y en a pas). Chemin vide → null. */
    fun photoLocale(chemin: String): String? = when {
        chemin.isEmpty() -> null
        java.io.File(chemin).isFile -> chemin
        else -> resoudre?.invoke(chemin)
    }

    /** Nettoie/borne une map : bornes, pas de caractères de contrôle, plafond. */
    fun nettoyer(m: Map<String, ContactPerso>): Map<String, ContactPerso> {
        val out = mutableMapOf<String, ContactPerso>()
        // Sorting makes the MAX_FICHES cap deterministic: the smallest keys are always kept,
        // whatever the input map's order.
        for ((rawCle, raw) in m.toSortedMap()) {
            // The limits count UTF-8 bytes, not characters.
            if (rawCle.isEmpty() || rawCle.toByteArray().size > MAX_CLE) continue
            val nom = raw.nom.trim().takeIf {
                // An invalid name becomes empty rather than dropping the entry, which is kept if
                // the photo is valid.
                it.toByteArray().size <= MAX_NOM && it.none { c -> c == '\u0000' || c == '\n' || c == '\r' }
            }.orEmpty()
            val photo = raw.photo.takeIf { it.toByteArray().size <= MAX_PHOTO && !it.contains('\u0000') }.orEmpty()
            if (nom.isEmpty() && photo.isEmpty()) continue
            // The cap is checked only after empty entries are skipped, so dropped entries don't
            // use up a slot.
            if (out.size >= MAX_FICHES) break
            out[rawCle] = ContactPerso(nom, photo, raw.google)
        }
        return out
    }

    fun lire(o: org.json.JSONObject?): Map<String, ContactPerso> {
        if (o == null) return emptyMap()
        val m = HashMap<String, ContactPerso>()
        for (k in o.keys()) {
            val v = o.opt(k)
            if (v is org.json.JSONObject) m[k] = ContactPerso(v.opt("nom") as? String ?: "", v.opt("photo") as? String ?: "", v.opt("google") as? Boolean ?: false)
        }
        return nettoyer(m)
    }

    fun json(m: Map<String, ContactPerso>): org.json.JSONObject = org.json.JSONObject().apply {
        // Empty fields are omitted. `lire` reads a missing field as "" or false, so the round trip
        // keeps the card.
        for ((k, v) in m) put(k, org.json.JSONObject().apply { if (v.nom.isNotEmpty()) put("nom", v.nom); if (v.photo.isNotEmpty()) put("photo", v.photo); if (v.google) put("google", true) })
    }

    /** Fiche réelle + SA clé (`id` en priorité, sinon le principal puis les fils de la personne qui contient `id`, le premier auquel une fiche est accrochée). Pur, testable. */
    fun de(perso: Map<String, ContactPerso>, personnes: List<Personne>, id: String): Pair<String, ContactPerso>? {
        perso[id]?.let { return id to it }
        val p = personnes.firstOrNull { id in it.convs } ?: return null
        val cles = listOfNotNull(p.principal.takeIf { it.isNotEmpty() }) + p.convs
        for (c in cles) perso[c]?.let { return c to it }
        return null
    }

    /** Clé canonique de SAISIE d'un groupe de fils : la clé d'une fiche trouvée via `de` sur un fil du groupe ; sinon le principal (non vide) de la personne du premier fil ; sinon le premier fil. Groupe vide → "". Pur, testable. */
    fun cle(perso: Map<String, ContactPerso>, personnes: List<Personne>, groupe: List<String>): String {
        val premier = groupe.firstOrNull() ?: return ""
        groupe.firstNotNullOfOrNull { de(perso, personnes, it) }?.let { return it.first }
        return personnes.firstOrNull { premier in it.convs }?.principal?.takeIf { it.isNotEmpty() } ?: premier
    }

    /** Relie une FICHE à un groupe de fils : les fils pas encore dans une personne sont rattachés (convs) à la personne qui contient le premier fil, sinon à celle qui en contient un, sinon à une personne NEUVE (id `idNeuf`). Moins de 2 fils → inchangé. Pur, testable. */
    fun relierFiche(personnes: List<Personne>, groupe: List<String>, idNeuf: String): List<Personne> {
        val premier = groupe.firstOrNull() ?: return personnes
        if (groupe.size < 2) return personnes
        // New threads are computed against the list before the merge.
        val nouveaux = groupe.filter { c -> personnes.none { c in it.convs } }
        val l = personnes.toMutableList()
        var i = l.indexOfFirst { premier in it.convs }
        if (i < 0) i = l.indexOfFirst { it.convs.any { c -> c in groupe } }
        if (i >= 0) l[i] = l[i].copy(convs = l[i].convs + nouveaux) else l.add(Personne(id = idNeuf, convs = nouveaux))
        return Personnes.nettoyer(l)
    }

    /** Pose/écrase la fiche d'une clé (photo null → garde la photo existante). Renvoie la map mise à jour (bornée). */
    fun poser(perso: Map<String, ContactPerso>, cle: String, nom: String, photo: String?, google: Boolean): Map<String, ContactPerso> {
        val existant = perso[cle]
        val m = perso.toMutableMap()
        // With an empty name and no photo, `nettoyer` drops the entry, so this call then deletes
        // the card.
        m[cle] = ContactPerso(nom = nom.trim(), photo = photo ?: existant?.photo.orEmpty(), google = google)
        return nettoyer(m)
    }

    /** « Rétablir la modification » : retire, jusqu'à épuisement, chaque fiche que `de` retrouve depuis un fil du groupe. Pur, testable. */
    fun retablir(perso: Map<String, ContactPerso>, personnes: List<Personne>, groupe: List<String>): Map<String, ContactPerso> {
        val m = perso.toMutableMap()
        while (true) {
            // Each pass removes one key, so the loop ends. It repeats because `de` can find
            // several keys in turn: `id`, then the principal, then the other threads.
            val hit = groupe.firstNotNullOfOrNull { de(m, personnes, it) }?.first ?: return m
            m.remove(hit)
        }
    }
}
