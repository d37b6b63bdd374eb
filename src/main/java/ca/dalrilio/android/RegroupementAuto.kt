package ca.dalrilio.android

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * État en mémoire du regroupement automatique : un bouton par groupe.
 * Un bouton allumé = le groupe existe à l'accueil. Réglages sauvegardés sur l'appareil.
 * [groupe] lit le classement enregistré dans [Marques.groupeAuto].
 */
object RegroupementAuto {

    private const val PREFS = "affichage"

    /**
     * Compose state, so UI that reads these flags redraws when they change. Only charger and
     * choisir write them.
     */
    var codes by mutableStateOf(false); private set
    var promos by mutableStateOf(false); private set
    var rdv by mutableStateOf(false); private set
    var argent by mutableStateOf(false); private set
    var avis by mutableStateOf(false); private set

    fun charger(ctx: Context) {
        val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        codes = p.getBoolean("groupe_codes", false)
        promos = p.getBoolean("groupe_promos", false)
        avis = p.getBoolean("groupe_avis", false)
        // Sans réglage enregistré, rdv et argent suivent avis.
        rdv = p.getBoolean("groupe_rdv", avis)
        argent = p.getBoolean("groupe_argent", avis)
    }

    fun actif(g: GroupeAuto): Boolean = when (g) {
        GroupeAuto.CODES -> codes
        GroupeAuto.PROMOS -> promos
        GroupeAuto.RDV -> rdv
        GroupeAuto.ARGENT -> argent
        GroupeAuto.AVIS -> avis
    }

    /** Au moins un regroupement est-il actif ? */
    val unActif: Boolean
        get() = codes || promos || rdv || argent || avis

    fun choisir(ctx: Context, g: GroupeAuto, oui: Boolean) {
        when (g) {
            GroupeAuto.CODES -> codes = oui
            GroupeAuto.PROMOS -> promos = oui
            GroupeAuto.RDV -> rdv = oui
            GroupeAuto.ARGENT -> argent = oui
            GroupeAuto.AVIS -> avis = oui
        }
        // Memory is updated before the write, and apply() saves in the background. The key
        // "groupe_" + cle has to match the keys that charger reads.
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("groupe_${g.cle}", oui).apply()
    }

    /**
     * Sorte d'un message, MÉMOÏSÉE (cache LRU d'au plus 4000 textes) : le texte d'un message
     * est immuable, sa sorte aussi. Verrouillé parce que le cache peut être partagé entre
     * plusieurs threads.
     */
    private val sortesVues = object : LinkedHashMap<String, SorteMessage>(256, 0.75f, true) {
        // With accessOrder = true, every read moves an entry to the end. So once an insert pushes
        // the size past 4000, the least recently used text is dropped.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, SorteMessage>?): Boolean =
            size > 4000
    }

    /**
     * sorteMessage also runs inside the lock on a miss, so other threads wait for it.
     */
    fun sorte(texte: String): SorteMessage =
        synchronized(sortesVues) { sortesVues.getOrPut(texte) { sorteMessage(texte) } }

    /** Vrai si la conversation correspond à un contact : contact perso, personne connue ou carnet. */
    fun contact(c: Conv): Boolean {
        if (contactPerso(c) != null) return true
        if (Marques.personnes.any { c.id in it.convs }) return true
        // Only GOOGLE conversations are checked against the address book.
        if (c.service != Service.GOOGLE) return false
        if (c.number.isNotEmpty() && Contacts.connu(c.number)) return true
        // pas de numéro connu mais un nom humain → contact
        if (Contacts.cleDe(c.number).isNotEmpty() && c.name.any { it.isLetter() }) return true
        return false
    }

    /** Tout ce qui sort des regroupements : groupes, favoris, épinglées, privées, spam, contacts. */
    fun exclue(c: Conv): Boolean =
        c.group || c.large || Marques.estFavori(c.id) || Marques.estDansHead(c.id) ||
            Marques.estEpinglee(c.id) || Marques.estPrivee(c.id) || Marques.estSpam(c.id) ||
            contact(c)

    /**
     * Forme de classement — seule entrée de la passe auto.
     *
     * [msgs] = les messages déjà en mémoire, si l'appelant les a sous la main.
     * Défaut = lecture du dépôt.
     */
    fun entree(c: Conv, msgs: List<Msg>? = Depot.messages[c.id]): EntreeGroupe {
        val m = msgs ?: emptyList()
        // Uses the last 10 received, non-blank messages. If there are none, it uses the preview,
        // but only when it was not sent by me.
        val recents = m.filter { !it.fromMe && it.text.isNotBlank() }.takeLast(10)
        val contenu = if (recents.isNotEmpty()) recents.map { sorte(it.text) }
        else if (!c.fromMe && c.preview.isNotBlank()) listOf(sorte(c.preview)) else emptyList()
        return EntreeGroupe(
            sms = c.service == Service.GOOGLE,
            expediteur = sorteExpediteur(c.name, c.number),
            exclue = exclue(c),
            jAiEcrit = c.fromMe || m.any { it.fromMe },
            sortes = contenu,
        )
    }

    /** Conversation à laisser TOUJOURS au classement de la home (jamais dans un regroupement). */
    fun horsClassement(c: Conv): Boolean =
        c.group || c.large || Marques.estFavori(c.id) || Marques.estDansHead(c.id) ||
            Marques.estEpinglee(c.id) || Marques.estPrivee(c.id) || Marques.estSpam(c.id)

    /**
     * Catégorie à laquelle une conversation appartient (classement enregistré ou calculé),
     * ou null. Ne modifie aucun état.
     */
    fun groupe(c: Conv): GroupeAuto? {
        // Same as exclue without contact(c). Contacts still go through classer, with exclue
        // carried in the entree.
        if (horsClassement(c)) return null
        return groupeFinal(Marques.groupeAuto(c.id), classer(entree(c)))
    }

    /** La catégorie à afficher, si son regroupement est actif, ou null. Voir [groupe]. */
    fun groupeActif(c: Conv): GroupeAuto? {
        // Skips classifying entirely when every group is off.
        if (!unActif) return null
        val g = groupe(c) ?: return null
        return if (actif(g)) g else null
    }

    /** Vrai si cette conversation va dans le regroupement promo actif. */
    fun promo(c: Conv?): Boolean =
        c != null && promos && groupeActif(c) == GroupeAuto.PROMOS
}

/** Dernier code reçu (hors message envoyé) d'un groupe. */
fun dernierCode(membres: List<Conv>): Pair<Conv, String>? =
    membres.sortedByDescending { it.time }
        .firstNotNullOfOrNull { c -> if (c.fromMe) null else codeVerification(c.preview)?.let { c to it } }

/**
 * Répartit l'accueil : [nbEpingles] épinglées en haut, puis tout le reste (catégories
 * regroupées + non classées) trié par activité, la plus fraîche dessus. Une catégorie compte
 * à la position de sa conversation la plus récente ; les CODES peuvent être placés en tête
 * selon [codesEnHaut].
 */
fun repartir(
    visibles: List<Conv>,
    nbEpingles: Int,
    maintenant: Long,
    groupeDe: (Conv) -> GroupeAuto?,
): List<LigneBoite> {
    val epinglees = visibles.take(nbEpingles).map { LigneBoite.Conversation(it) }
    val reste = visibles.drop(nbEpingles)
    // Keeps categories in the order their first member appears.
    val categories = LinkedHashMap<GroupeAuto, MutableList<Conv>>()
    val elements = mutableListOf<Pair<Long, LigneBoite>>()
    for (c in reste) {
        val g = groupeDe(c)
        if (g == null) elements += c.time to (LigneBoite.Conversation(c) as LigneBoite)
        else categories.getOrPut(g) { mutableListOf() } += c
    }
    for ((g, membres) in categories) {
        val heureCode = if (g == GroupeAuto.CODES) dernierCode(membres)?.first?.time ?: 0L else 0L
        // Long.MAX_VALUE puts CODES above everything. With no received code, heureCode is 0.
        val cle = if (g == GroupeAuto.CODES && codesEnHaut(heureCode, maintenant)) Long.MAX_VALUE
        else membres.maxOf { it.time }
        elements += cle to (LigneBoite.Rangee(g, membres.sortedByDescending { it.time }) as LigneBoite)
    }
    // The sort is stable, so on equal times the unclassified conversations come before the
    // categories.
    return epinglees + elements.sortedByDescending { it.first }.map { it.second }
}
