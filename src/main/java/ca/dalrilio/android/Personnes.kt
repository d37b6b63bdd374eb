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

/**
 * Identifie une même personne sur des services différents : par un même
 * numéro au format E.164, reconstitué depuis chaque service, par des noms
 * proches, ou par des liens posés à la main.
 */

/**
 * Normalise un numéro en E.164. Sans indicatif +/00, un numéro nord-américain
 * de 10 chiffres est supposé être en +1. Refuse tout texte contenant une
 * lettre, et toute longueur hors de 7 à 15 chiffres.
 */
fun e164(s: String): String? {
    val n = s.trim()
    if (n.any { it.isLetter() }) return null // un nom, pas un numéro
    val brut = n.filter { it in '0'..'9' }
    val inter = n.startsWith("+") || n.startsWith("00")
    // The "+" is not a digit, so only the "00" prefix needs dropping. For example, "0033 6 12 34
    // 56 78" gives "33612345678", which becomes "+33612345678".
    val chiffres = if (n.startsWith("00")) brut.drop(2) else brut
    return when {
        chiffres.length !in 7..15 -> null // trop court, ou trop long
        inter -> "+$chiffres"
        // Only a 10-digit number with no prefix gets +1. For example, "(514) 555-0123" becomes
        // "+15145550123". Any other length is taken to already start with its country code.
        chiffres.length == 10 -> "+1$chiffres" // nord-américain
        else -> "+$chiffres"
    }
}

/**
 * Retrouve le numéro E.164 d'une conversation, depuis son identifiant.
 * Google : le numéro, sinon le membre ou le nom s'ils en sont un ; WhatsApp :
 * le JID en `@s.whatsapp.net` ; Signal : le numéro, sinon l'identifiant s'il
 * commence par + ; Telegram : le numéro.
 */
fun numeroDe(id: String, numero: String, membre: String?, nom: String): String? {
    val service = Service.de(id)
    val jid = id.removePrefix(service.prefixe)
    return when (service) {
        Service.GOOGLE -> e164(numero)
            ?: membre?.takeIf { estNumero(it) }?.let { e164(it) }
            ?: nom.takeIf { estNumero(it) }?.let { e164(it) }
        Service.WHATSAPP ->
            if (jid.endsWith("@s.whatsapp.net")) e164("+" + jid.removeSuffix("@s.whatsapp.net")) else null
        Service.SIGNAL -> e164(numero) ?: jid.takeIf { it.startsWith("+") }?.let { e164(it) }
        Service.TELEGRAM -> e164(numero)
        else -> null
    }
}

/** Le nom plié, découpé en mots (lettres et chiffres), triés. */
fun mots(nom: String): List<String> =
    plier(nom).map { if (it.isLetterOrDigit()) it else ' ' }
        .joinToString("").split(' ').filter { it.isNotEmpty() }.sorted()

/** Distance de Levenshtein entre deux chaînes. */
private fun distance(a: String, b: String): Int {
    var prec = IntArray(b.length + 1) { it }
    for (i in a.indices) {
        val cur = IntArray(b.length + 1)
        cur[0] = i + 1
        for (j in b.indices) {
            // Equal characters cost nothing. Otherwise the cost is 1 plus the cheapest of
            // substitution, deletion or insertion. Only two rows are kept, so memory grows with b
            // alone.
            cur[j + 1] = if (a[i] == b[j]) prec[j]
            else 1 + minOf(prec[j], prec[j + 1], cur[j])
        }
        prec = cur
    }
    return prec[b.length]
}

/**
 * Deux noms évoquent-ils la même personne ?
 *
 * On compare les mots des noms pliés. À nombre égal de mots (au moins deux),
 * on tolère des préfixes d'au moins 4 lettres pourvu qu'un mot soit identique,
 * puis une faute de frappe (distance d'édition proportionnelle à la longueur).
 * Plancher de 4 lettres, et jamais sur un numéro.
 */
fun nomsProches(a: String, b: String): Boolean {
    if (estNumero(a) || estNumero(b)) return false
    val ma = mots(a)
    val mb = mots(b)
    if (ma.isEmpty() || mb.isEmpty()) return false
    // Assez de matière : au moins 4 lettres de chaque côté
    if (ma.sumOf { it.length } < 4 || mb.sumOf { it.length } < 4) return false
    // mots sorts the words, so word order never matters here.
    if (ma == mb) return true

    // Appariement glouton : chaque mot de A doit correspondre à un de B (égal,
    // ou l'un des deux préfixe de l'autre)
    if (ma.size >= 2 && ma.size == mb.size) {
        val reste = mb.toMutableList()
        var exacts = 0
        // Greedy matching: each word takes the first word of B that fits, and all stops at the
        // first word that matches nothing.
        val ok = ma.all { mot ->
            val i = reste.indexOf(mot)
            if (i >= 0) {
                exacts++; reste.removeAt(i); true
            } else {
                val j = reste.indexOfFirst { r ->
                    val m = minOf(r.length, mot.length)
                    // The shorter word must have at least 4 characters. "alex" matches
                    // "alexandre", but "al" never does.
                    m >= 4 && (r.startsWith(mot) || mot.startsWith(r))
                }
                if (j >= 0) {
                    reste.removeAt(j); true
                } else false
            }
        }
        // At least one identical word is required, so two abbreviated words alone are not enough.
        if (ok && exacts >= 1) return true

        // Faute de frappe : distance d'édition sur la liste complète, autorisée à
        // un huitième de la longueur
        val sa = ma.joinToString(" ")
        val sb = mb.joinToString(" ")
        // The tolerance is the shorter joined length divided by 8. Under 8 characters no typo is
        // allowed. For example, "jean dupond" against "jean dupont" has length 11, so tol is 1,
        // and distance 1 matches.
        val tol = minOf(sa.length, sb.length) / 8
        return tol >= 1 && distance(sa, sb) <= tol
    }
    return false
}

/** Un pair de conversations est-il refusé, dans un sens ou dans l'autre ? */
private fun refuse(refus: List<Pair<String, String>>, a: String, b: String): Boolean =
    refus.any { (x, y) -> (x == a && y == b) || (x == b && y == a) }

/**
 * Regroupe autour de [ancre] les conversations liées, de proche en proche :
 * par une personne déjà définie (synonymes) ou par un même numéro. Propose
 * ensuite jusqu'à six autres conversations : celles dont le nom est celui d'un
 * contact téléphonique d'un numéro du groupe, puis celles au nom proche d'une
 * fiche du groupe.
 *
 * Un candidat refusé avec une conversation du groupe n'y entre jamais.
 */
fun regrouper(
    ancre: String,
    cands: List<Candidat>,
    personnes: List<Personne>,
    refus: List<Pair<String, String>>,
    contacts: List<Pair<String, String>>
): Groupe {
    val parId = cands.associateBy { it.id }
    // An anchor that is not among the candidates gives an empty group.
    if (!parId.containsKey(ancre)) return Groupe(emptyList(), emptyList())
    val accroches = mutableListOf(ancre to LienFiche.ANCRE)
    var i = 0
    // Propager et prendre en compte tous les liens possibles
    while (i < accroches.size) {
        val id = accroches[i].first; i++
        // Les personnes où l'ID en cours est un synonyme
        val liens = personnes
            .filter { id in it.convs }
            .flatMap { p -> p.convs.filter { it != id }.map { it to LienFiche.MAIN } }
            .toMutableList()
        // Les conversations qui ont le même numéro
        parId[id]?.numero?.let { n ->
            liens.addAll(cands.filter { it.id != id && it.numero == n }.map { it.id to LienFiche.NUMERO })
        }
        for ((lien, fiche) in liens) {
            // Seules les candidates entrent dans le groupe
            if (!parId.containsKey(lien)) continue
            if (accroches.any { it.first == lien }) continue
            // The refusal is checked against every conversation already attached, not only the one
            // that led here.
            if (accroches.any { refuse(refus, it.first, lien) }) continue
            accroches += lien to fiche
        }
    }

    // Le nom qui fait proposer : la fiche accrochée et ses synonymes — PAS une
    // proposition précédente, sans quoi elles s'enchaîneraient
    val nomsAncres = accroches.mapNotNull { parId[it.first]?.nom }
    // Les numéros du groupe accroché
    val numeros = accroches.mapNotNull { parId[it.first]?.numero }.toSet()
    // Les noms, en mots, des contacts téléphoniques dont le numéro est dans le groupe
    val prenomsContacts = contacts
        .filter { it.second in numeros }
        .map { mots(it.first) }
        .filter { it.isNotEmpty() }

    // Rassembler les conversations à proposer
    val aProposer = mutableListOf<Pair<String, Raison>>()
    for (cand in cands) {
        // Déjà accroché, refusé, ou déjà affecté à une personne
        if (accroches.any { it.first == cand.id }) continue
        if (accroches.any { refuse(refus, it.first, cand.id) }) continue
        // A candidate already in any person is never proposed, even one outside this group.
        if (personnes.any { cand.id in it.convs }) continue
        // La troisième voie : son nom est celui d'un contact téléphonique
        // auquel notre fil est rattaché par un numéro. La fiche à elle seule
        // (nomsProches) ne verrait pas le rapport que nous voyons ici
        val mc = mots(cand.nom)
        // The sorted word list must equal a contact's exactly. A name that is itself a number
        // never counts.
        if (!estNumero(cand.nom) && mc.isNotEmpty() && mc in prenomsContacts) {
            aProposer += cand.id to Raison.CONTACT
            continue
        }
        // Nom proche d'une fiche du groupe
        for (nom in nomsAncres) {
            if (nomsProches(nom, cand.nom)) { aProposer += cand.id to Raison.NOM; break }
        }
    }
    // Les contacts d'abord, puis les noms proches ; six au plus
    return Groupe(
        accroches,
        aProposer.sortedBy { it.second == Raison.NOM }.take(6)
    )
}

/**
 * Lie [x] à la personne du [groupe] (créée au besoin sous [idNeuf]) après
 * l'avoir retirée de toute autre, et lève les refus entre [x] et le groupe.
 * Rien ne change si le groupe est vide ou contient déjà [x].
 */
fun lier(
    personnes: List<Personne>,
    refus: List<Pair<String, String>>,
    groupe: List<String>,
    x: String,
    idNeuf: String
): Pair<List<Personne>, List<Pair<String, String>>> {
    val membre = groupe.firstOrNull() ?: return personnes to refus
    if (x in groupe) return personnes to refus
    // x is first removed from every person, so afterwards it belongs to one only.
    val r = personnes.map { it.copy(convs = it.convs - x) }.toMutableList()
    var i = r.indexOfFirst { membre in it.convs }
    // If the first member is in no person, any person holding another member of the group is used.
    if (i < 0) i = r.indexOfFirst { p -> p.convs.any { it in groupe } }
    if (i >= 0) r[i] = r[i].copy(convs = r[i].convs + x)
    else r.add(Personne(idNeuf, listOf(membre, x)))
    // Les refus entre x et le groupe tombent
    val restants = refus.filterNot { (a, b) -> (a == x && b in groupe) || (b == x && a in groupe) }
    return Personnes.nettoyer(r) to restants
}

/** Retire [x] de toute personne et la refuse avec le reste du [groupe]. */
fun delier(
    personnes: List<Personne>,
    refus: List<Pair<String, String>>,
    groupe: List<String>,
    x: String
): Pair<List<Personne>, List<Pair<String, String>>> =
    Personnes.nettoyer(personnes.map { it.copy(convs = it.convs - x) }) to refuser(refus, groupe, x)

/** Ajoute un refus entre [x] et chaque autre conversation du [groupe]. */
fun refuser(refus: List<Pair<String, String>>, groupe: List<String>, x: String): List<Pair<String, String>> =
    Personnes.nettoyerRefus(refus + groupe.filter { it != x }.map { Personnes.ranger(it, x) })

/**
 * La conversation principale de la personne de [id], si elle existe, en fait
 * partie et n'est pas [id] elle-même.
 */
fun principalDe(personnes: List<Personne>, id: String): String? {
    val perso = personnes.firstOrNull { id in it.convs } ?: return null
    val ref = perso.principal
    // An empty principal means none is set.
    return ref.takeIf { it.isNotEmpty() && it != id && it in perso.convs }
}

/**
 * Même lecture, sur la fiche : la conversation principale dont relève une
 * conversation. Rien pour un groupe, ni si la principale est introuvable ou
 * est un groupe.
 */
fun principaleDe(conv: Conv): Conv? {
    // Group and large conversations never have a principal.
    if (conv.group || conv.large) return null
    val ref = principalDe(Marques.personnes, conv.id) ?: return null
    return Depot.conv(ref)?.takeIf { !it.group }
}

/** Le contact personnel d'une fiche, hors groupes. */
fun contactPerso(conv: Conv): ContactPerso? {
    if (conv.group || conv.large) return null
    return ContactsPerso.de(Marques.contactsPerso, Marques.personnes, conv.id)?.second
}

/** Le chemin de la photo personnelle, si la fiche en porte une. */
fun photoPerso(conv: Conv): String? = contactPerso(conv)?.photo?.let { ContactsPerso.photoLocale(it) }

/**
 * Le nom tel qu'affiché. Le contact personnel fait foi, puis le nom de la
 * conversation principale, puis le nom tel que le service le donne.
 */
fun nomAffiche(conv: Conv): String =
    contactPerso(conv)?.nom?.takeIf { it.isNotEmpty() }
        ?: principaleDe(conv)?.name?.trim()?.takeIf { it.isNotEmpty() }
        ?: conv.name

/** Fait de [x] la conversation principale de la personne du [groupe]. */
fun choisirPrincipal(
    personnes: List<Personne>,
    groupe: List<String>,
    x: String,
    idNeuf: String
): List<Personne> {
    val membre = groupe.firstOrNull() ?: return personnes
    val r = personnes.toMutableList()
    var i = r.indexOfFirst { membre in it.convs }
    if (i < 0) i = r.indexOfFirst { p -> p.convs.any { it in groupe } }
    if (i < 0) {
        // Aucune personne pour le groupe : on en crée une avec ses
        // conversations qui n'appartiennent encore à personne
        val connus = groupe.filter { c -> personnes.none { c in it.convs } }
        r.add(Personne(idNeuf, connus))
        i = r.size - 1
    }
    // x est retirée de toute autre personne, puis ajoutée à celle-ci au besoin
    for (k in r.indices) if (k != i) r[k] = r[k].copy(convs = r[k].convs - x)
    val convs = if (x in r[i].convs) r[i].convs else r[i].convs + x
    r[i] = r[i].copy(convs = convs, principal = x)
    return Personnes.nettoyer(r)
}
