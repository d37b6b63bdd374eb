package ca.dalrilio.android

import kotlin.text.Charsets
import org.json.JSONObject
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray

// Fonctions pures, sans contexte Android.

// Son joué à la réception d'un message. "aucun" coupe le son ; toute valeur
// inconnue revient à "bulle".
fun jeuSons(j: String?): String = when (j) {
    "aucun", "bois", "verre", "bulle" -> j
    else -> "bulle"
}

// Durées (en jours) proposées pour cacher les conversations inactives. Le 0 est
// la valeur par défaut : ne rien cacher.
val CACHER_APRES_JOURS = intArrayOf(0, 7, 15, 30, 60, 90, 182, 365)

// Filtre et borne la liste des services de notification : texte non vide,
// jusqu'à 32 services, dédoublonnés, et repli sur "tout" si la liste est vide
// ou contient déjà "tout".
fun servicesNotes(l: List<String>): List<String> {
    // Filtering comes before distinct and take, so the 32 are the first 32 unique valid names.
    // Unlike the order list, names are not trimmed here.
    val nets = l.filter { it.isNotEmpty() && it.toByteArray(Charsets.UTF_8).size <= 32 }
        .distinct().take(32)
    // One "tout" anywhere replaces the whole list with just "tout".
    return if (nets.isEmpty() || "tout" in nets) listOf("tout") else nets
}

// Nettoie une liste d'ordre des services : rognage, non-vides, <= 32 octets,
// dédoublonnée, bornée à 32, mais sans imposer "tout" (un ordre vide reste vide).
fun nettoyerOrdreServices(l: List<String>): List<String> =
    l.map { it.trim() }
        .filter { it.isNotEmpty() && it.toByteArray(Charsets.UTF_8).size <= 32 }
        .distinct().take(32)

// Réduit un mot à au plus [max] octets en UTF-8 sans jamais couper un caractère
// en deux. Si le mot tient déjà, il est rendu tel quel.
fun bornerOctets(s: String, max: Int): String {
    if (s.toByteArray(Charsets.UTF_8).size <= max) return s
    var total = 0
    var fin = 0
    var i = 0
    while (i < s.length) {
        val cp = s.codePointAt(i)
        // Bytes are counted per code point, so a surrogate pair counts 4 and is never split.
        // Example: "aé" with max 2 gives "a" (1 + 2 > 2).
        val n = String(Character.toChars(cp)).toByteArray(Charsets.UTF_8).size
        if (total + n > max) break
        total += n
        i += Character.charCount(cp)
        fin = i
    }
    return s.substring(0, fin)
}

// Validation du champ "format musique" : reprend artiste | genre | titre, et par
// défaut artiste pour tout ce qui est manquant ou inconnu.
fun formatMusique(f: String?): String = when (f) {
    "artiste", "genre", "titre" -> f
    else -> "artiste"
}

// Nombre maximal de stories ouvertes conservées dans le cache. Au-delà, les plus
// anciennes sont écartées en premier.
const val STORIES_OUVERTES_MAX = 2000

// Durée de rétention (en ms) des stories ouvertes dans le cache.
const val STORIES_OUVERTES_DUREE = 172_800_000L // 48 h

// Plafond du nombre d'émojis conservés pour le rangement automatique des groupes.
const val GROUPE_AUTO_MAX = 16

// Plafond du nombre de réactions rapides (barre du long-appui).
const val EMOJI_RAPIDE_MAX = 32

// Nettoie le cache des stories ouvertes : retire les entrées expirées ou à clé
// invalide, puis borne le nombre d'entrées à [STORIES_OUVERTES_MAX] en gardant
// les plus récentes.
fun nettoyerStoriesOuvertes(
    m: Map<String, Long>,
    maintenant: Long = System.currentTimeMillis(),
): Map<String, Long> {
    // An entry is kept only if strictly newer than now minus 172,800,000 ms (48 h).
    val exp = maintenant - STORIES_OUVERTES_DUREE
    val valides = m.filter { it.key.isNotEmpty() && it.key.toByteArray(Charsets.UTF_8).size <= 512 && it.value > exp }
    if (valides.size <= STORIES_OUVERTES_MAX) return valides
    // When over the cap, the newest timestamps are kept.
    return valides.entries.sortedByDescending { it.value }.take(STORIES_OUVERTES_MAX)
        .associate { it.key to it.value }
}

// Fusionne deux caches d'ouvertes : union de leurs clés, et pour chaque clé
// commune la valeur la plus récente l'emporte.
fun unirStoriesOuvertes(
    a: Map<String, Long>,
    b: Map<String, Long>,
    maintenant: Long = System.currentTimeMillis(),
): Map<String, Long> {
    val r = HashMap(b)
    for ((id, t) in a) {
        // A missing key counts as 0, and only a strictly greater time replaces b's. On a tie, b's
        // value is kept.
        if (t > (r[id] ?: 0L)) r[id] = t
    }
    return nettoyerStoriesOuvertes(r, maintenant)
}

// Borne un nombre de jours : toute valeur hors de 0..3650 (corrompue ou
// malveillante) revient à 0.
fun bornerJours(j: Int): Int = if (j in 0..3650) j else 0

// Le plafond d'âge s'applique-t-il à cette conversation ? Oui si un jours >= 1 est
// réglé, que la conv n'est ni épinglée ni non lue, et qu'elle est restée inactive
// plus que le délai.
fun tropAncienne(tempsMs: Long, nonLue: Boolean, epinglee: Boolean, jours: Int, maintenantMs: Long): Boolean =
    jours > 0 && !epinglee && !nonLue && tempsMs > 0 && (maintenantMs - tempsMs) > jours * 86_400_000L

// Lit le cache des ouvertes depuis un JSONObject { clé: epoch_ms }.
fun lireStoriesOuvertes(o: JSONObject): Map<String, Long> {
    val m = HashMap<String, Long>()
    val it = o.keys()
    while (it.hasNext()) {
        val id = it.next()
        val v = o.opt(id)
        // Non-numeric values are skipped, and fractional numbers are truncated by toLong.
        if (v is Number) m[id] = v.toLong()
    }
    return nettoyerStoriesOuvertes(m)
}

object Marques {

    // Marques portées sur les conversations (favoris, épingles, Head, archives,
    // privées, moods…), gardées dans les préférences et synchronisées entre
    // les appareils du compte.
    private const val PREFS = "marques"
    val favoris = mutableStateListOf<String>()
    val privees = mutableStateListOf<String>()
    // Statut personnel par contact.
    val moods = mutableStateMapOf<String, String>()
    // Emoji rapide par conversation (32 octets au plus).
    val emojis = mutableStateMapOf<String, String>()
    // Réglages globaux, synchronisés entre appareils.
    var garderArchives by mutableStateOf(false); private set
    var cacherApresJours by mutableStateOf(0); private set
    var presenceEnLigne by mutableStateOf(true); private set
    // Jeu de sons des conversations (« bulle » par défaut).
    var sonsConversation by mutableStateOf("bulle"); private set
    var notesContacts by mutableStateOf(true); private set
    var stories by mutableStateOf(false); private set
    var notesMusique by mutableStateOf(""); private set
    var notesMusiqueFormat by mutableStateOf("artiste"); private set
    // Services affichés dans les notes ; « tout » par défaut.
    var notesServices by mutableStateOf<List<String>>(listOf("tout")); private set
    var ordreServices by mutableStateOf<List<String>>(emptyList()); private set
    var contactsPerso by mutableStateOf(emptyMap<String, ContactPerso>()); private set
    var personnes by mutableStateOf(emptyList<Personne>()); private set
    var personnesRefus by mutableStateOf(emptyList<Pair<String, String>>()); private set
    private var prefs: SharedPreferences? = null
    // État de la synchronisation entre appareils.
    private var version = 0L
    private var aEnvoyer = false
    private var prochain = 0L
    private var enVol: Pair<Long, Listes>? = null
    private var synchro = false
    private var serveurMarques = ""
    private var serveurBranche = ""
    private var envoyeur: ((JSONObject) -> Boolean)? = null

    // Dates de mise de côté, locales à cet appareil : elles ne sont pas
    // synchronisées.
    private val archivesDepuis = HashMap<String, Long>()

    // Corrections de groupe choisies par l'utilisateur.
    val groupesAuto = mutableStateMapOf<String, String>()
    val storiesOuvertes = mutableStateMapOf<String, Long>()

    // Sourdine et spam par conversation.
    val sourdine = mutableStateMapOf<String, Long>()
    val spam = mutableStateMapOf<String, Long>()

    // Réglages d'affichage locaux, jamais synchronisés.
    var deuxVolets by mutableStateOf(true); private set
    var heureChaqueMessage by mutableStateOf(true); private set
    // Nombre de colonnes de la grille Head, de 3 à 6 ; l'ancienne forme
    // « 5x4 » donne 5 colonnes.
    var headGrille by mutableStateOf("4"); private set
    val GRILLES = listOf("3", "4", "5", "6")
    // Taille des messages dans les conversations.
    var tailleMessages by mutableStateOf(1f); private set
    // Source de l'avatar du profil ; réglage local.
    var avatarSource by mutableStateOf(""); private set
    var avatarFichier: String? by mutableStateOf(null); private set

    // Conversations épinglées et celles mises de côté.
    val epingles = mutableStateListOf<String>()
    val archives = mutableStateListOf<String>()
    // Contacts en tête (Head).
    val head = mutableStateListOf<String>()

    /**
     * Duplicates are dropped, and a missing key reads as an empty list.
     */
    private fun lire(p: SharedPreferences, cle: String): List<String> {
        val brut = p.getString(cle, "[]") ?: "[]"
        return try {
            chaines(JSONArray(brut)).distinct()
        } catch (_: Exception) {
            // Illisible : on garde l'original en réserve au lieu de laisser
            // la prochaine écriture le réduire à une liste vide.
            Log.w("dalrilio", "marques « $cle » illisibles : mises de côté")
            // The raw text is saved synchronously under e.g. « favoris_illisible » before garder
            // can overwrite « favoris ».
            p.edit().putString(cle + "_illisible", brut).commit()
            emptyList()
        }
    }

    // Tient la table des dates d'archivage alignée avec la liste partagée :
    // une archive reçue d'un autre appareil sans date locale prend la date
    // d'aujourd'hui, une date attachée à une conversation qui n'est plus
    // archivée est oubliée.
    private fun majDepuis() {
        val maintenant = System.currentTimeMillis()
        archivesDepuis.keys.retainAll(archives.toSet())
        for (cible in archives) {
            // A zero or negative stored date counts as missing.
            if ((archivesDepuis[cible] ?: 0L) <= 0L) archivesDepuis[cible] = maintenant
        }
    }

    private fun lireMoods(brut: String): Map<String, String> = lireObjet("moods", brut, 64)

    /**
     * This relies on prefs. If prefs is null, the raw copy is not kept.
     */
    private fun lireObjet(cle: String, brut: String, maxOctets: Int): Map<String, String> =
        try {
            objetMoods(JSONObject(brut), maxOctets)
        } catch (_: Exception) {
            Log.w("dalrilio", "marques « $cle » illisibles : mises de côté")
            prefs?.edit()?.putString(cle + "_illisible", brut)?.commit()
            emptyMap()
        }

    /**
     * Only string values with a non-empty key and value are kept, at most maxOctets UTF-8 bytes
     * long: 64 for moods, 32 for emojis, 16 for group corrections. Nine 4-byte emoji (36 bytes)
     * are dropped from emojis.
     */
    private fun objetMoods(o: JSONObject?, maxOctets: Int = 64): Map<String, String> = buildMap {
        if (o == null) return@buildMap
        for (cle in o.keys()) {
            val valeur = o.opt(cle) as? String ?: continue
            if (cle.isNotEmpty() && valeur.isNotEmpty() && valeur.toByteArray().size <= maxOctets)
                put(cle, valeur)
        }
    }

    // Écrit tout l'état dans les préférences.
    private fun garder() {
        // commit is synchronous. Version and pending flag are stored with the marks they describe.
        prefs?.edit()
            ?.putString("favoris", JSONArray(favoris.toList()).toString())
            ?.putString("epingles", JSONArray(epingles.toList()).toString())
            ?.putString("head", JSONArray(head.toList()).toString())
            ?.putString("archives", JSONArray(archives.toList()).toString())
            ?.putString("privees", JSONArray(privees.toList()).toString())
            ?.putString("moods", JSONObject(moods.toMap()).toString())
            ?.putString("emojis", JSONObject(emojis.toMap()).toString())
            ?.putString("groupes_auto", JSONObject(groupesAuto.toMap()).toString())
            ?.putBoolean("garder_archives", garderArchives)
            ?.putInt("cacher_apres_jours", cacherApresJours)
            ?.putBoolean("presence_en_ligne", presenceEnLigne)
            ?.putString("sons_conversation", sonsConversation)
            ?.putBoolean("notes_contacts", notesContacts)
            ?.putBoolean("stories", stories)
            ?.putString("stories_ouvertes", JSONObject(storiesOuvertes.toMap()).toString())
            ?.putString("sourdine", JSONObject(sourdine.toMap()).toString())
            ?.putString("spam", JSONObject(spam.toMap()).toString())
            ?.putString("notes_musique", notesMusique)
            ?.putString("notes_musique_format", notesMusiqueFormat)
            ?.putString("notes_services", JSONArray(notesServices).toString())
            ?.putString("ordre_services", JSONArray(ordreServices).toString())
            ?.putString("personnes", Personnes.json(personnes).toString())
            ?.putString("personnes_refus", Personnes.jsonRefus(personnesRefus).toString())
            ?.putString("contacts_perso", ContactsPerso.json(contactsPerso).toString())
            ?.putString("archives_depuis", JSONObject(archivesDepuis.toMap()).toString())
            ?.putLong("version", version)
            ?.putBoolean("a_envoyer", aEnvoyer)
            ?.putString("serveur", serveurMarques)
            ?.commit()
    }

    fun estFavori(id: String) = id in favoris
    fun estEpinglee(id: String) = id in epingles
    fun estDansHead(id: String) = id in head
    fun estArchivee(id: String) = id in archives
    fun estPrivee(id: String) = id in privees
    fun mood(id: String): String? = moods[id]

    fun choisirMood(id: String, mood: String?) {
        // null and empty are treated alike: both clear the mood, and a call that changes nothing
        // does not trigger a sync.
        if ((moods[id] ?: "") == (mood ?: "")) return
        if (mood.isNullOrEmpty()) moods.remove(id) else moods[id] = mood
        changement()
    }

    fun emojiRapide(id: String): String? = emojis[id]?.takeIf { it.isNotEmpty() }

    fun choisirEmojiRapide(id: String, emoji: String?) {
        // An empty emoji, or one over 32 UTF-8 bytes, clears the entry. This is the same cap used
        // when reading.
        val valeur = emoji?.takeIf { it.isNotEmpty() && it.toByteArray().size <= 32 }
        if (emojis[id] == valeur) return
        if (valeur == null) emojis.remove(id) else emojis[id] = valeur
        changement()
    }

    fun groupeAuto(id: String): String? = groupesAuto[id]

    // Retenue seulement si `lireCorrection` reconnaît la valeur.
    fun corrigerGroupe(id: String, valeur: String) {
        // Values over 16 UTF-8 bytes are dropped when read back or received.
        if (lireCorrection(valeur) == null || groupesAuto[id] == valeur) return
        groupesAuto[id] = valeur
        changement()
    }

    fun enSourdine(id: String, maintenant: Long = System.currentTimeMillis()): Boolean =
        sourdineActive(sourdine, id, maintenant)

    // Une échéance nulle retire la sourdine des conversations données.
    fun poserSourdine(ids: Collection<String>, echeance: Long?) {
        val ancien = sourdine.toMap()
        // This starts from the cleaned map but compares against the raw one. A call that only
        // leaves out entries dropped by nettoyerSourdine still counts as a change and is synced.
        val nouveau = HashMap(nettoyerSourdine(ancien))
        for (id in ids) {
            if (echeance == null) nouveau.remove(id) else nouveau[id] = echeance
        }
        val propre = nettoyerSourdine(nouveau)
        if (propre == ancien) return
        sourdine.clear()
        sourdine.putAll(propre)
        changement()
    }

    fun elaguerSourdine(maintenant: Long = System.currentTimeMillis()): Boolean {
        val propre = nettoyerSourdine(sourdine.toMap(), maintenant)
        // This compares sizes only. Pruned entries are neither saved nor sent here; the result
        // tells the caller whether anything went.
        if (propre.size == sourdine.size) return false
        sourdine.clear()
        sourdine.putAll(propre)
        return true
    }

    fun estSpam(id: String) = spam.containsKey(id)

    // Le spam passe en sourdine et quitte Head, favoris et épingles.
    fun marquerSpam(id: String, maintenant: Long = System.currentTimeMillis()) {
        spam[id] = maintenant
        // 0L marks a mute set by spam. pasSpam lifts the mute only while it still holds 0L, so a
        // deadline chosen afterwards survives un-spamming.
        sourdine[id] = 0L
        head.remove(id)
        favoris.remove(id)
        epingles.remove(id)
        changement()
    }

    fun pasSpam(id: String) {
        // When the conversation was not spam, there is nothing to undo and no sync.
        if (spam.remove(id) == null) return
        if (sourdine[id] == 0L) sourdine.remove(id)
        changement()
    }

    fun rendrePrivee(id: String, oui: Boolean) {
        if (oui == (id in privees)) return
        if (oui) privees.add(id) else privees.remove(id)
        changement()
        Raccourcis.privees()
    }

    fun remettrePrivees() {
        if (privees.isEmpty()) return
        privees.clear()
        changement()
        Raccourcis.privees()
    }

    fun archiver(id: String, oui: Boolean) {
        if (oui == (id in archives)) return
        if (oui) archives.add(id) else archives.remove(id)
        majDepuis()
        changement()
    }

    // Désarchive la conversation si elle reçoit un message plus récent que sa
    // mise de côté, sauf si l'utilisateur garde ses archives.
    fun desarchiverSiRecu(id: String, temps: Long) {
        if (garderArchives) return
        // Without a stored date the conversation is not treated as archived here. Only a message
        // strictly later than the archiving date brings it back.
        val depuis = archivesDepuis[id] ?: return
        if (id in archives && temps > depuis) {
            archives.remove(id)
            majDepuis()
            changement()
        }
    }

    fun basculerHead(id: String) {
        // remove returns false when the id is absent, and the id is then added at the end.
        if (!head.remove(id)) head.add(id)
        changement()
    }

    fun basculerFavori(id: String) {
        if (!favoris.remove(id)) favoris.add(id)
        changement()
    }

    fun basculerEpingle(id: String) {
        if (!epingles.remove(id)) epingles.add(id)
        changement()
    }

    // Déplace une conversation favorite vers le haut (-1) ou le bas (+1) :
    // l'utilisateur ordonne ses favorites à la main. Aucun effet hors liste.
    fun deplacerFavori(id: String, sens: Int) {
        val i = favoris.indexOf(id)
        val j = i + sens
        // i < 0 covers an id that is not a favourite. E.g. [a, b, c] with b and -1 gives [b, a,
        // c]; a with -1 does nothing.
        if (i < 0 || j < 0 || j >= favoris.size) return
        favoris[i] = favoris[j]
        favoris[j] = id
        changement()
    }

    // À appeler quand une conversation disparaît vraiment (effacée ou partie) :
    // on ne synchronise qu'après un vrai changement.
    fun oublier(id: String) {
        // Each removal gets its own val, so none is skipped by short-circuit evaluation of the ||
        // below.
        val a = favoris.remove(id)
        val b = epingles.remove(id)
        val c = head.remove(id)
        val d = archives.remove(id)
        val e = privees.remove(id)
        val f = moods.remove(id) != null
        val g = emojis.remove(id) != null
        val h = groupesAuto.remove(id) != null
        val i = sourdine.remove(id) != null
        // The date of a removed archive is dropped with it.
        if (d) majDepuis()
        if (a || b || c || d || e || f || g || h || i) changement()
    }

    private fun listes() = Listes(
        head.toList(), favoris.toList(), epingles.toList(), archives.toList(), privees.toList(),
        moods.toMap(), emojis.toMap(), garderArchives, cacherApresJours, presenceEnLigne,
        sonsConversation, notesContacts, notesMusique, notesMusiqueFormat,
        notesServices, personnes, personnesRefus, contactsPerso, ordreServices,
        groupesAuto.toMap(), stories, storiesOuvertes.toMap(), sourdine.toMap(), spam.toMap()
    )

    // Ne touche un état que s'il change, et prévient alors les abonnés.
    private fun poser(l: Listes) {
        if (head.toList() != l.head) { head.clear(); head.addAll(l.head) }
        if (favoris.toList() != l.favoris) { favoris.clear(); favoris.addAll(l.favoris) }
        if (epingles.toList() != l.epingles) { epingles.clear(); epingles.addAll(l.epingles) }
        if (archives.toList() != l.archives) {
            archives.clear(); archives.addAll(l.archives)
            majDepuis()
        }
        if (privees.toList() != l.privees) {
            privees.clear(); privees.addAll(l.privees)
            Raccourcis.privees()
        }
        if (moods.toMap() != l.moods) { moods.clear(); moods.putAll(l.moods) }
        if (emojis.toMap() != l.emojis) { emojis.clear(); emojis.putAll(l.emojis) }
        if (groupesAuto.toMap() != l.groupesAuto) { groupesAuto.clear(); groupesAuto.putAll(l.groupesAuto) }
        // Plain settings are assigned without a check. Only those with a listener compare first,
        // so the listener fires on a real change.
        garderArchives = l.garderArchives
        cacherApresJours = l.cacherApresJours
        if (presenceEnLigne != l.presenceEnLigne) {
            presenceEnLigne = l.presenceEnLigne
            surPresence?.invoke(l.presenceEnLigne)
        }
        sonsConversation = l.sons
        if (notesContacts != l.notesContacts) {
            notesContacts = l.notesContacts
            surNotesContacts?.invoke(l.notesContacts)
        }
        if (stories != l.stories) {
            stories = l.stories
            surStories?.invoke(l.stories)
        }
        if (storiesOuvertes.toMap() != l.storiesOuvertes) {
            storiesOuvertes.clear(); storiesOuvertes.putAll(l.storiesOuvertes)
        }
        if (sourdine.toMap() != l.sourdine) { sourdine.clear(); sourdine.putAll(l.sourdine) }
        if (spam.toMap() != l.spam) { spam.clear(); spam.putAll(l.spam) }
        notesMusique = l.notesMusique
        notesMusiqueFormat = l.notesMusiqueFormat
        notesServices = l.notesServices
        personnes = l.personnes
        personnesRefus = l.personnesRefus
        contactsPerso = l.contactsPerso
        ordreServices = l.ordreServices
    }

    /**
     * This is a snapshot of every synced mark. The defaults must match vide() and the initial
     * values above, since vide() decides whether a version-0 reply leaves our state to be sent.
     * union keeps this side's order, appends the other side's new ids and drops empty ones: head
     * [a, b] with [b, c] gives [a, b, c]. In maps and settings this side wins. moins keeps what
     * this side has that b lacks or holds differently; opened stories count only when newer, and
     * settings are copied unchanged.
     */
    private data class Listes(
        val head: List<String>,
        val favoris: List<String>,
        val epingles: List<String>,
        val archives: List<String>,
        val privees: List<String>,
        val moods: Map<String, String>,
        val emojis: Map<String, String>,
        val garderArchives: Boolean,
        val cacherApresJours: Int,
        val presenceEnLigne: Boolean,
        val sons: String,
        val notesContacts: Boolean = true,
        val notesMusique: String = "",
        val notesMusiqueFormat: String = "artiste",
        val notesServices: List<String> = listOf("tout"),
        val personnes: List<Personne> = emptyList(),
        val personnesRefus: List<Pair<String, String>> = emptyList(),
        val contactsPerso: Map<String, ContactPerso> = emptyMap(),
        val ordreServices: List<String> = emptyList(),
        val groupesAuto: Map<String, String> = emptyMap(),
        val stories: Boolean = false,
        val storiesOuvertes: Map<String, Long> = emptyMap(),
        val sourdine: Map<String, Long> = emptyMap(),
        val spam: Map<String, Long> = emptyMap()
    ) {
        // Vrai si tout est à sa valeur par défaut.
        fun vide() = head.isEmpty() && favoris.isEmpty() && epingles.isEmpty() &&
            archives.isEmpty() && privees.isEmpty() && moods.isEmpty() &&
            emojis.isEmpty() && !garderArchives && cacherApresJours == 0 &&
            presenceEnLigne && sons == "bulle" && notesContacts &&
            notesMusique.isEmpty() && notesMusiqueFormat == "artiste" &&
            notesServices == listOf("tout") && personnes.isEmpty() &&
            personnesRefus.isEmpty() && contactsPerso.isEmpty() &&
            ordreServices.isEmpty() && groupesAuto.isEmpty() && !stories &&
            storiesOuvertes.isEmpty() && sourdine.isEmpty() && spam.isEmpty()

        // Union pour réconcilier deux états sans rien perdre ; pour les
        // réglages, la valeur locale l'emporte.
        fun union(b: Listes) = Listes(
            (head + b.head).filter { it.isNotEmpty() }.distinct(),
            (favoris + b.favoris).filter { it.isNotEmpty() }.distinct(),
            (epingles + b.epingles).filter { it.isNotEmpty() }.distinct(),
            (archives + b.archives).filter { it.isNotEmpty() }.distinct(),
            (privees + b.privees).filter { it.isNotEmpty() }.distinct(),
            b.moods + moods, // « le nôtre » prime sur la valeur reçue
            b.emojis + emojis, // de même
            garderArchives, cacherApresJours, presenceEnLigne, sons,
            notesContacts, notesMusique, notesMusiqueFormat, notesServices,
            Personnes.unir(personnes, b.personnes),
            Personnes.nettoyerRefus(personnesRefus + b.personnesRefus),
            ContactsPerso.nettoyer(b.contactsPerso + contactsPerso), // le local gagne
            if (ordreServices.isEmpty()) b.ordreServices else ordreServices,
            b.groupesAuto + groupesAuto, // le choix local reste autoritaire
            stories,
            unirStoriesOuvertes(storiesOuvertes, b.storiesOuvertes),
            nettoyerSourdine(b.sourdine + sourdine),
            nettoyerSpam(b.spam + spam)
        )

        // Ce qui diffère de `b` : ce qui reste à envoyer.
        fun moins(b: Listes) = Listes(
            head - b.head.toSet(),
            favoris - b.favoris.toSet(),
            epingles - b.epingles.toSet(),
            archives - b.archives.toSet(),
            privees - b.privees.toSet(),
            moods.filter { b.moods[it.key] != it.value },
            emojis.filter { b.emojis[it.key] != it.value },
            garderArchives, cacherApresJours, presenceEnLigne, sons,
            notesContacts, notesMusique, notesMusiqueFormat, notesServices,
            personnes.filterNot { it in b.personnes },
            personnesRefus.filterNot { it in b.personnesRefus },
            contactsPerso.filter { b.contactsPerso[it.key] != it.value },
            ordreServices, groupesAuto.filter { b.groupesAuto[it.key] != it.value },
            stories, storiesOuvertes.filter { (b.storiesOuvertes[it.key] ?: 0L) < it.value },
            sourdine.filter { b.sourdine[it.key] != it.value },
            spam.filter { b.spam[it.key] != it.value }
        )
    }

    // Appelés quand le réglage correspondant change.
    var surPresence: ((Boolean) -> Unit)? = null
    var surNotesContacts: ((Boolean) -> Unit)? = null
    var surStories: ((Boolean) -> Unit)? = null
    var surContactsPerso: ((Map<String, ContactPerso>) -> Unit)? = null

    fun choisirGarderArchives(oui: Boolean) {
        if (oui == garderArchives) return
        garderArchives = oui
        changement()
    }

    fun choisirCacherApresJours(jours: Int) {
        val valeur = bornerJours(jours)
        if (valeur == cacherApresJours) return
        cacherApresJours = valeur
        changement()
    }

    fun choisirPresenceEnLigne(oui: Boolean) {
        if (oui == presenceEnLigne) return
        presenceEnLigne = oui
        changement()
        surPresence?.invoke(oui)
    }

    fun choisirSons(jeu: String) {
        val valeur = jeuSons(jeu)
        if (valeur == sonsConversation) return
        sonsConversation = valeur
        changement()
    }

    fun choisirNotesContacts(oui: Boolean) {
        if (oui == notesContacts) return
        notesContacts = oui
        changement()
        surNotesContacts?.invoke(oui)
    }

    fun choisirStories(oui: Boolean) {
        if (oui == stories) return
        stories = oui
        changement()
        surStories?.invoke(oui)
    }

    // Ne recule jamais si deux vues concurrentes arrivent dans le désordre.
    fun storyOuverte(id: String, latest: Long) {
        // A missing entry reads as 0, so a time of 0 or less is raised to 1 in order to be
        // recorded at all.
        val vu = latest.coerceAtLeast(1L)
        if ((storiesOuvertes[id] ?: 0L) >= vu) return
        storiesOuvertes[id] = vu
        val propre = nettoyerStoriesOuvertes(storiesOuvertes.toMap())
        if (propre != storiesOuvertes.toMap()) {
            storiesOuvertes.clear()
            storiesOuvertes.putAll(propre)
        }
        changement()
    }

    fun choisirNotesMusique(appareil: String) {
        val valeur = bornerOctets(appareil, 128)
        if (valeur == notesMusique) return
        notesMusique = valeur
        changement()
    }

    fun choisirNotesMusiqueFormat(f: String) {
        val valeur = formatMusique(f)
        if (valeur == notesMusiqueFormat) return
        notesMusiqueFormat = valeur
        changement()
    }

    fun choisirNotesServices(l: List<String>) {
        val valeur = servicesNotes(l)
        if (valeur == notesServices) return
        notesServices = valeur
        changement()
    }

    fun choisirOrdreServices(l: List<String>) {
        val valeur = nettoyerOrdreServices(l)
        if (valeur == ordreServices) return
        ordreServices = valeur
        changement()
    }

    fun changerContactsPerso(c: Map<String, ContactPerso>, p: List<Personne> = personnes) {
        val contacts = ContactsPerso.nettoyer(c)
        val avatars = Personnes.nettoyer(p)
        if (contacts == contactsPerso && avatars == personnes) return
        contactsPerso = contacts
        personnes = avatars
        changement()
    }

    fun changerPersonnes(p: List<Personne>, r: List<Pair<String, String>>) {
        val liste = Personnes.nettoyer(p)
        val refus = Personnes.nettoyerRefus(r)
        if (liste == personnes && refus == personnesRefus) return
        personnes = liste
        personnesRefus = refus
        changement()
    }

    // Réglages d'affichage locaux.
    fun choisirDeuxVolets(oui: Boolean) { deuxVolets = oui; prefs?.edit()?.putBoolean("deux_volets", oui)?.apply() }
    fun choisirHeureChaqueMessage(oui: Boolean) {
        heureChaqueMessage = oui
        prefs?.edit()?.putBoolean("heure_chaque_message", oui)?.apply()
    }
    // Colonnes de la grille Head ; l'ancienne forme « 5x4 » garde ses colonnes.
    fun colonnes(grille: String): Int =
        (grille.substringBefore('x').toIntOrNull() ?: 4).coerceIn(3, 6)
    fun choisirHeadGrille(grille: String) {
        // « 5x4 » gives 5, « 9 » gives 6, « abc » gives 4.
        headGrille = colonnes(grille).toString()
        prefs?.edit()?.putString("head_grille", headGrille)?.commit()
    }
    // Bornée entre 0,85 et 1,6.
    fun choisirTailleMessages(e: Float) {
        tailleMessages = e.coerceIn(0.85f, 1.6f)
        prefs?.edit()?.putFloat("taille_messages", tailleMessages)?.apply()
    }
    // Le fichier n'est remplacé que s'il est donné.
    fun choisirAvatar(source: String, fichier: String? = null) {
        avatarSource = source
        if (fichier != null) avatarFichier = fichier
        // A null avatarFichier removes the key, as putString with null does.
        prefs?.edit()
            ?.putString("avatar_source", source)
            ?.putString("avatar_fichier", avatarFichier)
            ?.apply()
    }

    fun charger(ctx: Context) {
        val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // prefs must be set before lireObjet below, which saves unreadable raw values through it.
        prefs = p
        version = p.getLong("version", 0L)
        aEnvoyer = p.getBoolean("a_envoyer", false)
        serveurMarques = p.getString("serveur", "") ?: ""
        avatarSource = p.getString("avatar_source", "") ?: ""
        avatarFichier = p.getString("avatar_fichier", null)
        deuxVolets = p.getBoolean("deux_volets", true)
        heureChaqueMessage = p.getBoolean("heure_chaque_message", true)
        headGrille = colonnes(p.getString("head_grille", "4") ?: "4").toString()
        tailleMessages = p.getFloat("taille_messages", 1f).coerceIn(0.85f, 1.6f)
        head.clear(); head.addAll(lire(p, "head"))
        favoris.clear(); favoris.addAll(lire(p, "favoris"))
        epingles.clear(); epingles.addAll(lire(p, "epingles"))
        archives.clear(); archives.addAll(lire(p, "archives"))
        privees.clear(); privees.addAll(lire(p, "privees"))
        moods.clear(); moods.putAll(lireMoods(p.getString("moods", "{}") ?: "{}"))
        emojis.clear(); emojis.putAll(lireObjet("emojis", p.getString("emojis", "{}") ?: "{}", 32))
        groupesAuto.clear()
        groupesAuto.putAll(
            lireObjet("groupes_auto", p.getString("groupes_auto", "{}") ?: "{}", 16)
        )
        garderArchives = p.getBoolean("garder_archives", false)
        cacherApresJours = bornerJours(p.getInt("cacher_apres_jours", 0))
        presenceEnLigne = p.getBoolean("presence_en_ligne", true)
        sonsConversation = jeuSons(p.getString("sons_conversation", "bulle"))
        notesContacts = p.getBoolean("notes_contacts", true)
        stories = p.getBoolean("stories", false)
        storiesOuvertes.clear()
        try {
            storiesOuvertes.putAll(
                lireStoriesOuvertes(JSONObject(p.getString("stories_ouvertes", "{}") ?: "{}"))
            )
        } catch (_: Exception) {}
        sourdine.clear()
        try {
            sourdine.putAll(lireSourdine(JSONObject(p.getString("sourdine", "{}") ?: "{}")))
        } catch (_: Exception) {}
        spam.clear()
        try {
            spam.putAll(lireSpam(JSONObject(p.getString("spam", "{}") ?: "{}")))
        } catch (_: Exception) {}
        notesMusique = p.getString("notes_musique", "") ?: ""
        notesMusiqueFormat = formatMusique(p.getString("notes_musique_format", "artiste"))
        notesServices = try {
            servicesNotes(chaines(JSONArray(p.getString("notes_services", "[\"tout\"]") ?: "[]")))
        } catch (_: Exception) { listOf("tout") }
        // The comma-separated value from the « affichage » preferences is taken over only when «
        // ordre_services » was never saved here.
        ordreServices = if (p.contains("ordre_services")) try {
            nettoyerOrdreServices(chaines(JSONArray(p.getString("ordre_services", "[]") ?: "[]")))
        } catch (_: Exception) { emptyList() } else {
            // Reprise de l'ancienne préférence « affichage ».
            nettoyerOrdreServices(
                ctx.applicationContext.getSharedPreferences("affichage", Context.MODE_PRIVATE)
                    .getString("ordre_services", "").orEmpty().split(',')
            )
        }
        personnes = try {
            Personnes.lire(JSONArray(p.getString("personnes", "[]") ?: "[]"))
        } catch (_: Exception) { emptyList() }
        personnesRefus = try {
            Personnes.lireRefus(JSONArray(p.getString("personnes_refus", "[]") ?: "[]"))
        } catch (_: Exception) { emptyList() }
        contactsPerso = try {
            ContactsPerso.lire(JSONObject(p.getString("contacts_perso", "{}") ?: "{}"))
        } catch (_: Exception) { emptyMap() }
        archivesDepuis.clear()
        try {
            val o = JSONObject(p.getString("archives_depuis", "{}") ?: "{}")
            for (cle in o.keys()) archivesDepuis[cle] = o.optLong(cle)
        } catch (_: Exception) {}
        // Archives restored without a stored date get the load time.
        majDepuis()
    }

    // Branche l'envoi vers le serveur ; la synchronisation reprend à la
    // prochaine réception.
    fun brancher(empreinte: String?, envoi: ((JSONObject) -> Boolean)?) {
        // enVol is cleared, so a reply to an attempt made before this call no longer matches and
        // falls into the branch for unsolicited messages.
        serveurBranche = empreinte.orEmpty()
        envoyeur = envoi
        synchro = false
        enVol = null
    }

    /**
     * aEnvoyer is set and saved before pushing, so after a restart local changes are still known
     * to be unsent.
     */
    private fun changement() {
        aEnvoyer = true
        garder()
        CacheMarques.synchroniser()
        pousser()
    }

    private fun pousser() {
        val envoi = envoyeur ?: return
        // A send happens only when a sender is attached, a valid message has been received since,
        // nothing awaits a reply and something is pending. Only one send runs at a time; later
        // changes wait for the reply, which calls pousser again.
        if (!synchro || enVol != null || !aEnvoyer) return
        // Lists and maps are copied, so later edits do not alter what enVol records as sent.
        val envoye = listes()
        // Each attempt gets a new id, so a late reply to an earlier attempt never matches.
        prochain++
        enVol = prochain to envoye
        // If the sender returns false, synchro stops and the attempt is dropped. aEnvoyer stays
        // true, so the state goes out after the next valid message.
        envoi(JSONObject().put("marques", JSONObject()
            .put("head", JSONArray(envoye.head))
            .put("favoris", JSONArray(envoye.favoris))
            .put("epingles", JSONArray(envoye.epingles))
            .put("archives", JSONArray(envoye.archives))
            .put("privees", JSONArray(envoye.privees))
            .put("moods", JSONObject(envoye.moods))
            .put("emojis", JSONObject(envoye.emojis))
            .put("garder_archives", envoye.garderArchives)
            .put("cacher_apres_jours", envoye.cacherApresJours)
            .put("presence_en_ligne", envoye.presenceEnLigne)
            .put("sons_conversation", envoye.sons)
            .put("notes_contacts", envoye.notesContacts)
            .put("notes_musique", envoye.notesMusique)
            .put("notes_musique_format", envoye.notesMusiqueFormat)
            .put("notes_services", JSONArray(envoye.notesServices))
            .put("personnes", Personnes.json(envoye.personnes))
            .put("personnes_refus", Personnes.jsonRefus(envoye.personnesRefus))
            .put("contacts_perso", ContactsPerso.json(envoye.contactsPerso))
            .put("ordre_services", JSONArray(envoye.ordreServices))
            .put("groupes_auto", JSONObject(envoye.groupesAuto))
            .put("stories", envoye.stories)
            .put("stories_ouvertes", JSONObject(envoye.storiesOuvertes))
            .put("sourdine", JSONObject(envoye.sourdine))
            .put("spam", JSONObject(envoye.spam))
            .put("version", version)
            .put("id", prochain)
        )).also { if (!it) { synchro = false; enVol = null } }
    }

    fun recu(m: JSONObject?) {
        // A null message stops synchronisation and forgets the pending attempt. Pushing resumes
        // only after a message with a valid version.
        if (m == null) { synchro = false; enVol = null; return }
        val headRecu = chaines(m.optJSONArray("head")).distinct()
        val favorisRecus = chaines(m.optJSONArray("favoris")).distinct()
        val epinglesRecus = chaines(m.optJSONArray("epingles")).distinct()
        // L'absence du champ ≠ tableau vide : on garde alors notre liste.
        val archivesRecues = if (m.has("archives"))
            chaines(m.optJSONArray("archives")).distinct()
        else archives.toList()
        // Même principe que pour `archives`.
        val privéesRecues = if (m.has("privees"))
            chaines(m.optJSONArray("privees")).distinct()
        else privees.toList()
        // Anciens clients/serveurs sans champ : on NE VEUT PAS écraser.
        val moodsRecus = if (m.optJSONObject("moods") != null) {
            objetMoods(m.optJSONObject("moods"))
        } else moods.toMap()
        val emojisRecus = if (m.optJSONObject("emojis") != null) {
            objetMoods(m.optJSONObject("emojis"), 32)
        } else emojis.toMap()
        // Même principe : valeur du bon type seulement, les jours sont bornés ici.
        val gardeRecu = m.opt("garder_archives").let { if (it is Boolean) it else garderArchives }
        val cacherRecu = m.opt("cacher_apres_jours").let {
            if (it is Number) bornerJours(m.optInt("cacher_apres_jours")) else cacherApresJours
        }
        val presenceRecue = m.opt("presence_en_ligne").let {
            if (it is Boolean) it else presenceEnLigne
        }
        // Ancien format booléen : converti à la lecture.
        val sonsRecus = when (val brut = m.opt("sons_conversation")) {
            is Boolean -> if (brut) "bulle" else "aucun"
            is String -> jeuSons(brut)
            else -> sonsConversation
        }
        val notesContactsRecues = m.opt("notes_contacts").let {
            if (it is Boolean) it else notesContacts
        }
        val musiqueRecue = (m.opt("notes_musique") as? String)?.let { bornerOctets(it, 128) }
            ?: notesMusique
        val formatMusiqueRecu = (m.opt("notes_musique_format") as? String)
            ?.let { formatMusique(it) } ?: notesMusiqueFormat
        val servicesRecus = m.optJSONArray("notes_services")?.let {
            servicesNotes(chaines(it))
        } ?: notesServices
        val personnesRecues = m.optJSONArray("personnes")?.let { Personnes.lire(it) } ?: personnes
        val refusRecus = m.optJSONArray("personnes_refus")?.let { Personnes.lireRefus(it) } ?: personnesRefus
        val contactsPersoRecus = m.optJSONObject("contacts_perso")?.let { ContactsPerso.lire(it) } ?: contactsPerso
        val ordreServicesRecu = m.optJSONArray("ordre_services")
            ?.let { nettoyerOrdreServices(chaines(it)) } ?: ordreServices
        val groupesAutoRecus = m.optJSONObject("groupes_auto")
            ?.let { objetMoods(it, 16) } ?: groupesAuto.toMap()
        val storiesRecues = m.opt("stories").let { if (it is Boolean) it else stories }
        val storiesOuvertesRecues = m.optJSONObject("stories_ouvertes")
            ?.let { lireStoriesOuvertes(it) } ?: storiesOuvertes.toMap()
        val sourdineRecue = m.optJSONObject("sourdine")?.let { lireSourdine(it) }
            ?: nettoyerSourdine(sourdine.toMap())
        val spamRecu = m.optJSONObject("spam")?.let { lireSpam(it) }
            ?: spam.toMap()
        val reçu = Listes(headRecu, favorisRecus, epinglesRecus, archivesRecues, privéesRecues, moodsRecus, emojisRecus,
            gardeRecu, cacherRecu, presenceRecue, sonsRecus, notesContactsRecues, musiqueRecue,
            formatMusiqueRecu, servicesRecus, personnesRecues, refusRecus, contactsPersoRecus,
            ordreServicesRecu, groupesAutoRecus, storiesRecues,
            storiesOuvertesRecues, sourdineRecue, spamRecu)
        // With no version, or a negative one, the message is ignored and synchro is left as it
        // was.
        val v = m.optLong("version", -1L)
        if (v < 0) return
        val id = if (m.has("id")) m.optLong("id", -1L) else -1L
        val refus = m.optString("refus", "")
        // This snapshot is taken before any change, so the end of the method saves and notifies
        // only when something actually moved.
        val etat = Triple(listes(), version, aEnvoyer)
        val serveurInitial = serveurMarques
        // The version was counted against another server, so it restarts at 0 and numbers from two
        // servers are never compared. serveurInitial lets the switch itself be saved below.
        if (serveurBranche.isNotEmpty() && serveurMarques != serveurBranche) {
            serveurMarques = serveurBranche; version = 0L
        }
        // From here on pousser may send. It stays blocked after brancher, a null message or a
        // failed send until a message passes the version check.
        synchro = true

        // Rattache une réponse à la tentative qui l'a produite.
        val aEnvoyerAvant = enVol
        // A reply to our own send. enVol holds its id and the snapshot that was sent, so the
        // server's changes are found by comparing with that snapshot rather than with the current
        // state, which may have moved on since.
        if (aEnvoyerAvant != null) {
            // Only the reply to the pending attempt counts. Any other id is ignored, and the
            // pending one is still awaited.
            if (id != aEnvoyerAvant.first) return
            enVol = null
            version = v
            // En cas de refus, on unit l'état du serveur avec le nôtre ;
            // sinon on rejoue sur l'état local ce que le serveur a changé.
            val modifié = if (refus.isNotEmpty()) {
                // On refusal the server state is merged with ours. Otherwise reçu.moins(sent)
                // keeps only what the server changed beyond our send, and the union lays it over
                // the current local state, so edits made while the send was in flight survive.
                // E.g. sent head [a], server replies [a, b], local is now [a, c]: the result is
                // [a, c, b].
                Log.w("dalrilio", "marques refusées par le serveur : union avec les siennes")
                reçu.union(listes())
            } else listes().union(reçu.moins(aEnvoyerAvant.second))
            // Anything that still differs from the server's copy must go out again, so aEnvoyer
            // stays true and pousser below sends it.
            poser(modifié); aEnvoyer = modifié != reçu
        } else {
            // With version 0 the local state is kept as it is. It is marked for sending unless
            // vide() says every field holds its default.
            if (v == 0L) {
                version = 0L
                aEnvoyer = !listes().vide()
            } else if (
                !aEnvoyer && version in 1..v &&
                (reçu.ordreServices.isNotEmpty() || ordreServices.isEmpty())
            ) {
                // The server state is adopted wholesale only when nothing local is pending, our
                // version is from 1 up to the server's, and a non-empty local service order would
                // not be replaced by an empty one. A local version of 0 never qualifies, so that
                // case goes through the union instead.
                poser(reçu); version = v
            }
            else if (!aEnvoyer || version != v) {
                // Pending local changes or a version mismatch lead to a merge in which local
                // settings win. When aEnvoyer is set and the versions already match, nothing from
                // the message is applied.
                val modifié = listes().union(reçu)
                poser(modifié)
                version = v
                aEnvoyer = modifié != reçu
            }
        }

        // The state is saved only when the lists, version, pending flag or server changed.
        if (Triple(listes(), version, aEnvoyer) != etat || serveurMarques != serveurInitial) garder()
        // The cache is refreshed only when the marks themselves changed.
        if (listes() != etat.first) CacheMarques.synchroniser()
        // This is called for every message that gets this far, even when contactsPerso did not
        // change.
        surContactsPerso?.invoke(contactsPerso)
        // Sends whatever is left pending, including what the merge produced.
        pousser()
    }

}
