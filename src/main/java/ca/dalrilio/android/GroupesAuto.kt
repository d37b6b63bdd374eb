package ca.dalrilio.android

// classement automatique des groupes : selon l'expéditeur et le contenu des
// 10 derniers messages, le groupe est classé Codes / Rendez-vous / Argent / Avis /
// Promotions. La correction manuelle (menu du groupe) a préséance.

const val MESSAGES_GROUPE_MAX = 10
/**
 * That is 15 × 60 × 1000 = 900 000 ms.
 */
const val CODES_EN_HAUT_MS = 15L * 60 * 1000

// correction manuelle (menu du groupe) : choix explicite du groupe, « aucun » pour
// n'en mettre aucun ; null si la valeur n'est pas une correction connue.
fun lireCorrection(v: String?): Correction? = when (v) {
    "promos" -> Correction(GroupeAuto.PROMOS)
    "rdv" -> Correction(GroupeAuto.RDV)
    "argent" -> Correction(GroupeAuto.ARGENT)
    "codes" -> Correction(GroupeAuto.CODES)
    "avis" -> Correction(GroupeAuto.AVIS)
    "aucun" -> Correction(null)
    else -> null
}

// la correction manuelle a préséance sur le classement automatique.
fun groupeFinal(correction: String?, detecte: GroupeAuto?): GroupeAuto? {
    // An unknown or absent value falls back to the detected group. "aucun" returns null on
    // purpose, which forces no group even when one was detected.
    val c = lireCorrection(correction) ?: return detecte
    return c.groupe
}

// --- listes de mots-clés bilingues ---

// deux classes : les signaux forts comptent double, les faibles simple.
private val PROMO_FORTS = listOf("rabais", "discount", "code promo", "promo code", "coupon",
    "en solde", "soldes", "économisez", "economisez", "% off", "% de rabais",
    "black friday", "cyber monday", "liquidation", "clearance", "save up to")

private val PROMO_FAIBLES = listOf("promo", "promotion", "promotions", "offre", "offres", "offer",
    "offers", "deal", "deals", "sale", "gratuit", "gratuite", "free", "exclusif", "exclusive",
    "limited time", "durée limitée", "aujourd'hui seulement", "today only",
    "magasinez", "obtenez", "remise", "cashback", "cash back", "remise en argent",
    "prime", "bonus")

private val DESABONNER = listOf("désabonner", "désabonnement", "désinscrire", "unsubscribe",
    "opt out", "opt-out",
    "se retirer", "unsub")

// en majuscules : cherchés dans le texte avec sa casse d'origine, par mot entier
private val STOP = listOf("STOP", "ARRET", "ARRÊT")

private val LIENS_COURTS = listOf("bit.ly/", "tinyurl.com/", "t.co/", "goo.gl/", "ow.ly/",
    "amzn.to/", "rb.gy/", "cutt.ly/", "is.gd/", "buff.ly/", "shorturl.at/",
    "tiny.cc/", "lnkd.in/", "qrco.de/", "bit.do/",
    // « s.id/ » ne mord pas les fins de mots (preserves.id/...) : le matcher borne
    // le début du mot-clé.
    "s.id/")

private val RDV = listOf("rendez-vous", "rdv", "appointment", "appointments", "appt",
    "réservation", "reservation", "booking", "booked", "réservé", "réservée",
    "consultation", "clinique", "clinic", "dentiste", "dentist", "hygiéniste",
    "médecin", "docteur", "doctor", "dr", "dre", "vétérinaire", "veterinary", "coiffeur", "coiffeuse",
    "physiothérapie")

private val ARGENT = listOf("virement", "virements", "interac", "e-transfer", "etransfer",
    "e-transfert", "dépôt", "dépôts", "deposit", "deposited", "retrait", "withdrawal",
    "prélèvement", "transaction", "transactions", "achat", "achats", "purchase",
    "solde", "balance", "paiement", "payment", "paie", "payroll", "paycheque", "paycheck", "salaire",
    "remboursement", "remboursé", "refund", "refunded",
    "crédité", "créditée", "credited",
    "débité", "débitée", "debited",
    "fonds", "funds", "paypal",
    "argent", "money",
    "carte de crédit", "credit card", "carte de débit", "debit card",
     // formules composées, bornées par le matcher aux deux extrémités.
     "se terminant par", "ending in")

private val AVIS = listOf("colis", "package", "parcel", "livraison", "livré", "livrée",
    "delivered", "delivery", "expédié", "expédiée", "shipped", "suivi", "tracking",
    "rappel", "reminder", "facture", "invoice", "bill", "alerte", "alert",
    "commande", "order", "ramassage", "pickup",
    "échéance",
     "relevé", "statement")

// mot entier : les bornes ne s'appliquent qu'aux extrémités alphanumériques du
// mot-clé (vaut aussi pour les termes composés avec espaces, « code promo »)
private fun mot(t: CharArray, m: String): Boolean {
    // This guard keeps the range below non-empty. A keyword as long as the text is tried only at
    // index 0.
    if (m.isEmpty() || m.length > t.size) return false
    // Word bounds apply only at alphanumeric ends. "% off" is unbounded on the left, and "bit.ly/"
    // is unbounded on the right. "s.id/" is bounded on the left, so "preserves.id/" does not
    // match.
    val bornes = m.first().isLetterOrDigit()
    val bornesFin = m.last().isLetterOrDigit()
    for (i in 0..t.size - m.length) {
        if (!(m.indices.all { t[i + it] == m[it] })) continue
        if (bornes && i > 0 && t[i - 1].isLetterOrDigit()) continue
        if (bornesFin && i + m.length < t.size && t[i + m.length].isLetterOrDigit()) continue
        return true
    }
    return false
}

// symbole % précédé d'un chiffre (« 20% », « 25 % », jamais un taux sans chiffre)
private fun pourcentage(t: CharArray): Boolean {
    for (idx in t.indices) {
        if (t[idx] != '%' || idx < 1) continue
        if (chiffre(t[idx - 1])) return true
        // At most one whitespace is allowed between the digit and '%'. "25  %" with two spaces is
        // not counted.
        if (idx >= 2 && t[idx - 1].isWhitespace() && chiffre(t[idx - 2])) return true
    }
    return false
}

// chiffre ASCII 0-9
private fun chiffre(c: Char) = c in '0'..'9'

// --- la détection : addition de preuves indépendantes ---

// classe un texte : code de vérification, promo, argent, rendez-vous, avis ou
// autre. Une promo demande au moins deux preuves et doit dépasser les indices
// d'argent, de rendez-vous et d'avis réunis.
fun sorteMessage(texte: String): SorteMessage {
    // Code de vérification évident :
    if (codeVerification(texte) != null) return SorteMessage.CODE
    
    // Typographic apostrophes become plain ones so that "aujourd'hui seulement" still matches. The
    // length is unchanged, so t and t0 share indices.
    val t0 = texte.replace('\u2019', '\'')
    // minuscules caractère par caractère : même longueur que le texte
    val t = CharArray(t0.length) { t0[it].lowercaseChar() }
    // les fortes valent deux preuves à elles seules
    val i = PROMO_FORTS.count { mot(t, it) } * 2 +
        PROMO_FAIBLES.count { mot(t, it) } + minOf(DESABONNER.count { mot(t, it) }, 1) +
        (if (STOP.any { mot(t0.toCharArray(), it) }) 1 else 0) +
        (if (pourcentage(t)) 1 else 0) +
        (if (LIENS_COURTS.any { mot(t, it) }) 1 else 0)
    // "dr" and "rdv" match only as whole words, so "drive" does not count.
    val r = RDV.count { mot(t, it) }
    val a = ARGENT.count { mot(t, it) }
    val n = AVIS.count { mot(t, it) }
    
    return when {
        // Each keyword counts once, however often it appears. Several unsubscribe words add only
        // 1. Example: "rabais" (2) + "unsubscribe" (1) = 3 beats a single "achat" (a = 1), so the
        // result is PROMO.
        i >= 2 && i > a + r + n -> SorteMessage.PROMO
        a + r + n == 0 -> SorteMessage.AUTRE
        a >= r && a >= n -> SorteMessage.ARGENT
        // égalité rdv/avis : rdv
        r >= n -> SorteMessage.RDV
        else -> SorteMessage.AVIS
    }
}

// classe l'expéditeur : numéro court (3 à 6 chiffres), alphanumérique ou ordinaire.
fun sorteExpediteur(nom: String, numero: String): SorteExpediteur {
    // Prendre le numéro si présent, sinon le nom
    val numero_ou_nom = if (numero.isNotBlank()) numero else nom
    
    // sans espaces ni ponctuation de numéro
    val propre = numero_ou_nom.filter { !it.isWhitespace() && it !in "-+()." }
    // A sender made only of spaces and punctuation is treated as ordinary.
    if (propre.isEmpty()) return SorteExpediteur.ORDINAIRE
    
    // Numérique : court (3-6 chiffres) ou ordinaire
    if (propre.all { chiffre(it) }) {
        // "12345" gives COURT. A 10-digit phone number gives ORDINAIRE.
        return if (propre.length in 3..6) SorteExpediteur.COURT else SorteExpediteur.ORDINAIRE
    }
    
    // Alphanumérique (contient au moins une lettre, et il y a un vrai numéro)
    if (numero.isNotBlank() && propre.any { it.isLetter() }) return SorteExpediteur.ALPHANUMERIQUE
    
    // This is reached by a name with letters when no number is given, and by text with neither
    // letters nor only digits.
    return SorteExpediteur.ORDINAIRE
}

// verdict du classement automatique sur les 10 derniers messages du groupe.
fun classer(e: EntreeGroupe): GroupeAuto? {
    // exclusion manuelle : jamais de reclassement automatique.
    if (e.exclue) return null
    // un groupe où l'utilisateur a écrit n'est pas classé automatiquement.
    if (e.jAiEcrit) return null
    // pas de signaux → pas de groupe
    if (e.sortes.isEmpty()) return null
    // The window is never empty because of the check above, so fenetre[n - 1] is valid.
    val fenetre = e.sortes.takeLast(MESSAGES_GROUPE_MAX)
    val n = fenetre.size
    fun compte(g: SorteMessage) = fenetre.count { it == g }
    // expéditeur numéro court ou alphanumérique
    val nonOrdinaire = e.expediteur != SorteExpediteur.ORDINAIRE

    // CODES : dernier message un code venant d'un expéditeur non ordinaire, ou au
    // moins deux codes couvrant la moitié de la fenêtre.
    if (nonOrdinaire && fenetre[n - 1] == SorteMessage.CODE) return GroupeAuto.CODES
    val ptsCodes = compte(SorteMessage.CODE)
    // Example: 5 codes among 10 messages gives 10 ≥ 10, so the result is CODES. A single code is
    // never enough here.
    if (ptsCodes >= 2 && ptsCodes * 2 >= n) return GroupeAuto.CODES

    // un expéditeur ordinaire hors SMS demande une preuve de plus
    val seuil = if (!nonOrdinaire && !e.sms) 3 else 2

    // Le groupe a la matière qui surnage, si elle couvre au moins la moitié des
    // messages de la fenêtre.
    val ptsRdv = compte(SorteMessage.RDV)
    val ptsArgent = compte(SorteMessage.ARGENT)
    val ptsAvis = compte(SorteMessage.AVIS)
    val ptsPromo = compte(SorteMessage.PROMO)
    val (groupe, forts) = when {
        ptsPromo > ptsRdv + ptsArgent + ptsAvis -> GroupeAuto.PROMOS to ptsPromo
        // For non-promo groups, the support is the sum of all three non-promo counts, not only the
        // winning one. AUTRE and CODE messages count in n but not in the support. Example: 2 RDV +
        // 2 ARGENT in 4 messages gives ARGENT with support 4.
        ptsArgent >= ptsRdv && ptsArgent >= ptsAvis -> GroupeAuto.ARGENT to ptsRdv + ptsArgent + ptsAvis
        // rdv bat avis aussi en égalité
        ptsRdv >= ptsAvis -> GroupeAuto.RDV to ptsRdv + ptsArgent + ptsAvis
        else -> GroupeAuto.AVIS to ptsRdv + ptsArgent + ptsAvis
    }
    // Example: n = 10 with support 4 gives 8 < 10, so no group. An ordinary non-SMS sender also
    // needs a support of at least 3.
    return if (forts >= seuil && forts * 2 >= n) groupe else null
}

// vrai pendant les 15 minutes qui suivent la réception d'un code (codeMs > 0).
fun codesEnHaut(codeMs: Long, maintenantMs: Long): Boolean =
    codeMs > 0 && maintenantMs >= codeMs && maintenantMs - codeMs < CODES_EN_HAUT_MS
