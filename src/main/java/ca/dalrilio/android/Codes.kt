package ca.dalrilio.android

// Détection conservatrice d'un code de vérification dans un message. Il faut à la fois un
// mot-clé de contexte et un candidat plausible : une suite de 4 à 8 chiffres, avec groupes
// séparés optionnels de 2 à 4 chiffres, ou un code alphanumérique en majuscules comme A1B2C3.
// Les nombres en contexte de prix, quantité, durée ou adresse sont exclus. Entre candidats
// différents, le plus proche d'un mot-clé l'emporte ; à égalité de distance, on s'abstient.

private const val LONGUEUR_MAX = 400

// Expressions contenant « code » qui ne désignent pas un code de vérification ; elles sont
// masquées avant la recherche des mots-clés.
private val FAUX_CODES =
    listOf(
        "code postal", "postal code", "zip code",
        "code promo", "promo code",
        "code de réduction", "discount code", "coupon code", "code coupon",
    )

// Mots-clés de contexte. Tous exigent une limite de mot au début ; le booléen exige aussi une
// limite de mot à la fin.
private val MOTS_CLES =
    listOf(
        "code" to false, "passcode" to false,
        "verif" to false, "vérif" to false,
        "otp" to true, "pin" to true, "nip" to true, "2fa" to true,
        "confirm" to false, "authenti" to false,
        "one-time" to false, "one time" to false, "usage unique" to false,
        "mot de passe temporaire" to false,
        "validation" to false,
    )

// Un mot suivant le candidat signale prix, quantité, durée ou adresse.
private val MOTS_APRES =
    setOf(
        "$", "€", "£", "%",
        "dollar", "dollars", "usd", "cad", "eur", "euros",
        "km", "kg", "lb", "lbs", "points", "pts",
        "min", "minutes", "sec", "secondes", "seconds",
        "heures", "hours", "jours", "days",
        "rue", "avenue", "av", "ave", "boul", "boulevard", "chemin", "ch",
        "st", "street", "road", "blvd",
    )

// Un mot précédant le candidat signale un numéro de carte, de compte, de commande, de suivi, etc.
private val MOTS_AVANT =
    setOf(
        "ending", "ends", "terminant", "finissant",
        "commande", "order", "compte", "account", "carte", "card", "facture", "invoice",
        "suivi", "tracking", "colis", "vol", "flight", "chambre",
    )

private fun _motsCles(t: CharArray): List<Pair<Int, Int>> {
    val hits = ArrayList<Pair<Int, Int>>()
    for ((motStr, exigeLimiteFin) in MOTS_CLES) {
        val mot = motStr.toCharArray()
        if (mot.size > t.size) continue
        for (debut in 0..(t.size - mot.size)) {
            var match = true
            for (i in mot.indices) {
                if (t[debut + i] != mot[i]) {
                    match = false
                    break
                }
            }
            if (!match) continue
            // Limite de mot au début ; pour les mots marqués, aussi à la fin.
            if (debut > 0 && lettreOuChiffre(t[debut - 1])) continue
            val fin = debut + mot.size
            if (exigeLimiteFin && fin < t.size && lettreOuChiffre(t[fin])) continue
            hits.add(debut to fin)
        }
    }
    return hits
}

private fun _motApres(t: CharArray, depart: Int): String {
    var j = depart
    // Spaces are skipped. A symbol is returned alone ("1234 $" gives "$"), and a following digit
    // gives an empty string.
    while (j < t.size && t[j] == ' ') j++
    if (j < t.size && !lettreOuChiffre(t[j])) return t[j].toString()
    val sb = StringBuilder()
    while (j < t.size && t[j].isLetter()) {
        sb.append(t[j])
        j++
    }
    return sb.toString()
}

private fun _motsAvant(t: CharArray, i0: Int): List<String> {
    val words = ArrayList<String>()
    var j = i0
    repeat(2) {
        var k = j
        // Non-letters are skipped, so "order #123456" yields "order" and "card ending 1234" yields
        // "ending" then "card".
        while (k > 0 && !t[k - 1].isLetter()) k--
        var start = k
        while (start > 0 && t[start - 1].isLetter()) start--
        if (start == k) return words
        words.add(String(t, start, k - start))
        j = start
    }
    return words
}

private fun _nombreIsoleChiffre(cs: CharArray, i: Int): Boolean {
    return i < cs.size && chiffreAscii(cs[i])
}

private fun _nombreIsole(t: CharArray, debut0: Int, fin: Int): Boolean {
    var debut = debut0
    if (debut > 0) {
        val c = t[debut - 1]
        if (lettreOuChiffre(c) || "+($€£¥".contains(c)) return false
        // A digit two places back marks a decimal or similar value, as in "12.3456".
        if (".,:/".contains(c) && debut >= 2 && _nombreIsoleChiffre(t, debut - 2)) return false
    }
    if (fin < t.size) {
        val c = t[fin]
        if (lettreOuChiffre(c) || "\$€£¥%)".contains(c)) return false
        // Rejects "1234.56" and "1234/56".
        if (".,:/".contains(c) && _nombreIsoleChiffre(t, fin + 1)) return false
    }
    if (MOTS_APRES.contains(_motApres(t, fin))) return false
    if (_motsAvant(t, debut).any { MOTS_AVANT.contains(it) }) return false
    // Spaces are skipped backwards so "$ 123456" is treated as a price.
    while (debut > 0) {
        if (t[debut - 1] == ' ') {
            debut--
            continue
        }
        if ("$€£".contains(t[debut - 1])) return false
        break
    }
    return true
}

private fun _candidatsChiffres(t: CharArray, original: CharArray): List<CandidatCode> {
    val out = ArrayList<CandidatCode>()
    var i = 0
    while (i < t.size) {
        // Only the first digit of a run starts a candidate.
        if (!chiffreAscii(t[i]) || (i > 0 && chiffreAscii(t[i - 1]))) {
            i++
            continue
        }
        var fin = i
        val groupes = ArrayList<IntArray>()
        var j = i
        while (true) {
            fin = j
            while (fin < t.size && chiffreAscii(t[fin])) fin++
            groupes.add(intArrayOf(j, fin))
            // A separator at the very end of the text cannot start another group.
            if (fin >= t.size || fin + 1 >= t.size) break
            val sep = t[fin]
            if (sep != '-' && sep != ' ') break
            if (!chiffreAscii(t[fin + 1])) break
            j = fin + 1
        }
        var accepte = false
        // Préfixe de 1 ou 2 majuscules suivi d'un tiret (ex. « G-123456 ») : seul le nombre
        // est retenu, mais le candidat couvre le préfixe.
        if (groupes.size == 1 && i >= 2 && t[i - 1] == '-') {
            var a = i - 1
            // Prefix letters are read from original because t is lowercased.
            while (a > 0 && majusculeAscii(original[a - 1])) a--
            val prefLen = i - 1 - a
            if (prefLen in 1..2 && (a == 0 || !lettreOuChiffre(t[a - 1]))) {
                val suffLen = fin - i
                if (suffLen in 4..8 && (fin >= t.size || !lettreOuChiffre(t[fin]))) {
                    out.add(CandidatCode(String(t, i, suffLen), a, fin))
                }
                // Set even when the suffix length is rejected, so a prefixed number like "AB-123"
                // never falls back to the plain-number path.
                accepte = true
            }
        }
        if (!accepte) {
            // Separators are dropped: "123 456" becomes "123456", 6 digits.
            val joined = groupes.joinToString("") { String(t, it[0], it[1] - it[0]) }
            val ndigits = joined.length
            var doitAccepter: Boolean
            if (groupes.size > 1) {
                // « 1234-5678 » et « 12345678 » sont le même code : les groupes doivent être de
                // même taille (2 à 4 chiffres), au plus 4 groupes.
                val tailles = groupes.map { it[1] - it[0] }
                // "12 34 56 78" gives four groups of 2 and 8 digits, so it is accepted; "123-45"
                // has unequal groups and "1234 5678 9012" has 12 digits, so both are rejected.
                doitAccepter =
                    tailles.all { it == tailles[0] } && tailles[0] in 2..4 &&
                        groupes.size <= 4 && ndigits in 4..8 && _nombreIsole(t, i, fin)
            } else {
                doitAccepter = ndigits in 4..8 && _nombreIsole(t, i, fin)
                // Un nombre de 4 chiffres entre 1900 et 2099 est pris pour une année.
                if (doitAccepter && ndigits == 4) {
                    val year = joined.toInt()
                    if (year in 1900..2099) doitAccepter = false
                }
            }
            if (doitAccepter) out.add(CandidatCode(joined, i, fin))
        }
        // Resumes after the last group, so digits already used by a candidate are not scanned
        // again.
        i = fin
    }
    return out
}

// Mots ASCII de 4 à 8 caractères mêlant chiffres et majuscules, sans minuscule.
private fun _candidatsAlphanumeriques(original: CharArray): List<CandidatCode> {
    val out = ArrayList<CandidatCode>()
    var i = 0
    while (i < original.size) {
        if (!alnumAscii(original[i]) || (i > 0 && lettreOuChiffre(original[i - 1]))) {
            i++
            continue
        }
        var end = i
        while (end < original.size && alnumAscii(original[end])) end++
        if (end < original.size && lettreOuChiffre(original[end])) {
            i = end
            continue
        }
        val value = String(original, i, end - i)
        val digits = value.count { chiffreAscii(it) }
        val letters = value.length - digits
        // Any lowercase letter rejects the word: "A1B2C3" passes, "Ab12" does not, and the counts
        // exclude all-digit or all-letter words.
        val looksLikeIdentifier = value.any { it in 'a'..'z' }
        if (value.length in 4..8 && digits > 0 && letters > 0 && !looksLikeIdentifier) {
            out.add(CandidatCode(value, i, end))
        }
        i = end
    }
    return out
}

/** Renvoie le code de vérification trouvé dans [texte], ou null s'il n'y a pas d'indication
 *  fiable d'un code ou si le choix est ambigu. */
fun codeVerification(texte: String): String? {
    val original = texte.toCharArray()
    // Length is measured in code points, so a character outside the BMP counts once. Empty text
    // returns null.
    if (original.isEmpty() || texte.codePointCount(0, texte.length) > LONGUEUR_MAX) return null

    // Lowercasing char by char keeps t the same length as original, so every index found in t also
    // points into original.
    val t = CharArray(original.size) { Character.toLowerCase(original[it]) }
    for (faux in FAUX_CODES) {
        val motif = faux.toCharArray()
        var pos = 0
        while (pos + motif.size <= t.size) {
            var match = true
            for (k in motif.indices) {
                if (t[pos + k] != motif[k]) {
                    match = false
                    break
                }
            }
            if (match) {
                // Masking with '_' keeps the length and is neither letter nor digit, so "zip code
                // 1234" no longer yields the keyword "code" and indices stay aligned.
                for (k in pos until pos + motif.size) t[k] = '_'
                pos += motif.size
            } else {
                pos++
            }
        }
    }

    val ancres = _motsCles(t)
    if (ancres.isEmpty()) return null

    var candidats = _candidatsChiffres(t, original)
    // Alphanumeric codes are only tried when no digit candidate exists.
    if (candidats.isEmpty()) {
        // Un candidat alphanumérique ne doit pas chevaucher un mot-clé.
        candidats =
            _candidatsAlphanumeriques(original)
                .filter { c -> ancres.none { (debut, fin) -> debut < c.fin && c.debut < fin } }
    }
    return _choisir(candidats, ancres)
}

private fun _choisir(candidats: List<CandidatCode>, ancres: List<Pair<Int, Int>>): String? {
    val premier = candidats.firstOrNull() ?: return null
    // Tous les candidats portent la même valeur : pas de choix à faire.
    if (candidats.all { it.valeur == premier.valeur }) return premier.valeur

    // Distance du candidat au mot-clé le plus proche (0 s'ils se chevauchent).
    fun distance(c: CandidatCode) =
        ancres.minOf { (debut, fin) ->
            when {
                // Spans are half-open; for "code: 123456" the keyword is [0,4) and the candidate
                // starts at 6, giving distance 2.
                c.debut >= fin -> c.debut - fin
                debut < c.fin -> 0
                else -> debut - c.fin
            }
        }
    // ancres is never empty here because codeVerification returns earlier when it is, so minOf
    // cannot throw.
    val dmin = candidats.minOf(::distance)
    val meilleurs = candidats.filter { distance(it) == dmin }
    // Different values at the same smallest distance are ambiguous, so nothing is returned.
    if (meilleurs.any { it.valeur != meilleurs[0].valeur }) return null
    return meilleurs[0].valeur
}

/**
 * Unicode-aware, so accented letters count as word characters at boundaries.
 */
private fun lettreOuChiffre(c: Char): Boolean = Character.isLetterOrDigit(c)

private fun alnumAscii(c: Char): Boolean = chiffreAscii(c) || c in 'a'..'z' || majusculeAscii(c)

private fun chiffreAscii(c: Char): Boolean = c in '0'..'9'

private fun majusculeAscii(c: Char): Boolean = c in 'A'..'Z'
