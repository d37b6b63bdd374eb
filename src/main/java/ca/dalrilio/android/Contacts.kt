package ca.dalrilio.android

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ca.dalrilio.android.ui.oublierImagesContenu

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Carnet de contacts fusionné : nom, numéro et — surtout — la photo de chaque
 * interlocuteur, lus dans les contacts du téléphone.
 *
 * Deux usages :
 *  1. METTRE UNE PHOTO sur chaque bulle de discussion (et la tête de liste) ;
 *  2. Le SÉLECTEUR « Nouvelle conversation » : rechercher un contact et
 *     démarrer la discussion.
 *
 * Refus de la permission → pas de sélecteur ni de photos ; le reste de l'état
 * est simplement vide.
 */
object Contacts {
    var permis by mutableStateOf(false)
        private set
    private var demandee by mutableStateOf(false)
    private var prefPhotos by mutableStateOf(true) // opt-in manuel (défaut : oui)
    private var prefMeta by mutableStateOf(false) // opt-in manuel Meta (défaut : non)

    /** Refusées = la permission a été DEMANDÉE puis NON accordée (ou retirée). */
    val refusee: Boolean get() = demandee && !permis

    /** Photos actives = contacts accordés ET réglage photos activé. */
    val photosActives: Boolean get() = permis && prefPhotos

    /**
     * Matching Meta (par NOM) actif = photos actives ET toggle Meta activé. Double
     * opt-in : le rapprochement par nom est approximatif, donc jamais sans
     * consentement explicite de l'utilisateur.
     */
    val metaActives: Boolean get() = photosActives && prefMeta

    var liste: List<ContactTel> by mutableStateOf(emptyList())
        private set

    // Index par clé de numéro — pour la PHOTO (chemin Google).
    private var parCle: Map<String, List<ContactTel>> by mutableStateOf(emptyMap())
    // Index par NOM NORMALISÉ — pour la PHOTO (chemin par nom). Liste (homonymes
    // possibles) → on ne tranche que si UN seul contact porte ce nom.
    private var parNom: Map<String, List<ContactTel>> by mutableStateOf(emptyMap())
    private var appli: Context? = null
    private var observateur: ContentObserver? = null

    /**
     * Initialise et ÉCOUTE les contacts : relit le carnet à chaque modification
     * (un contact ajouté apparaît sans autre action). Point d'entrée unique de la
     * ressource.
     */
    fun demarrer(ctx: Context) {
        // Preferences are read only on the first call. Later calls just re-check the permission.
        val app = appli
        if (app == null) {
            val a = ctx.applicationContext
            appli = a
            val p = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            prefs = p
            prefPhotos = p.getBoolean(CLE_PHOTOS, true)
            prefMeta = p.getBoolean(CLE_META, false) // Meta : opt-in, OFF par défaut
            demandee = p.getBoolean(CLE_DEMANDEE, false)
        }
        verifier()
    }

    /** Au retour au premier plan : rafraîchit pour capter une autorisation accordée ailleurs. */
    fun auPremierPlan(ctx: Context) {
        demarrer(ctx)
        // verifier reloads only when permission changes from refused to granted. This forces a
        // read even when it was already granted.
        if (permis) recharger(0)
    }

    /**
     * (Ré)vérifie la permission et maintient l'écoute des CONTACTS (pour relire le
     * carnet quand l'utilisateur en ajoute/modifie). Au retrait, vide la liste et
     * les index.
     */
    private fun verifier() {
        val a = appli ?: return
        val accorde = a.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED
        val etaitAccorde = permis
        permis = accorde
        // Écoute les CONTACTS : à chaque modification, relit le carnet (anti-rafale).
        val obs = observateur
        if (accorde) {
            if (obs == null) {
                // onChange est livré sur le thread principal.
                val nouveau = object : ContentObserver(Handler(Looper.getMainLooper())) {
                    override fun onChange(selfChange: Boolean) { recharger(800) }
                }
                // If registration throws, observateur stays null and the next verifier tries
                // again.
                runCatching {
                    a.contentResolver.registerContentObserver(
                        ContactsContract.Contacts.CONTENT_URI, true, nouveau,
                    )
                    // On ne RETIENT l'observateur que s'il est réellement enregistré :
                    // sinon on le verrait « présent » pour toujours et on ne
                    // réessaierait jamais.
                    observateur = nouveau
                }
            }
        } else {
            // On revocation, the indexes are cleared so connu, photoPour and chercher return
            // nothing.
            if (obs != null) runCatching { a.contentResolver.unregisterContentObserver(obs) }
            observateur = null
            liste = emptyList()
            parCle = emptyMap()
            parNom = emptyMap()
        }
        // Vient de passer ACCORDÉ : importe tout de suite, sans attendre un changement.
        if (accorde && !etaitAccorde) recharger(0)
    }

    /** Après le retour de la permission — [ok] si l'utilisateur l'a accordée. */
    fun apresDemande(ok: Boolean) {
        demandee = true
        // commit writes synchronously, so the flag is on disk before verifier runs.
        prefs?.edit()?.putBoolean(CLE_DEMANDEE, true)?.commit()
        verifier()
        // Accord ⇒ photos ACTIVÉES.
        if (ok) choisirPhotos(true)
    }

    /**
     * Vrai une seule fois (sans permission) : le sélecteur n'a pas encore été
     * proposé à une nouvelle conversation ; le marque comme proposé.
     */
    fun proposerAuNouveau(): Boolean {
        // When permission is granted, nothing is marked and the prompt is not consumed.
        if (permis) return false
        val p = prefs ?: return false
        if (p.getBoolean(CLE_NOUVEAU, false)) return false
        // The flag is saved before returning true, so every later call returns false.
        p.edit()?.putBoolean(CLE_NOUVEAU, true)?.commit()
        return true
    }

    /** Réglage « photos ». */
    fun choisirPhotos(oui: Boolean) {
        prefPhotos = oui
        prefs?.edit()?.putBoolean(CLE_PHOTOS, oui)?.commit()
    }

    /**
     * Réglage « Meta (beta) » — matching par NOM, opt-in. N'a d'effet que si l'accès
     * aux contacts est accordé ET l'utilisateur y consent.
     */
    fun choisirMeta(oui: Boolean) {
        prefMeta = oui
        prefs?.edit()?.putBoolean(CLE_META, oui)?.commit()
    }

    /**
     * Relit le carnet (si autorisé). Circule en THREAD DE FOND ; le debounce
     * (anti-rafale d'événements) est DANS la coroutine, donc annulable.
     */
    internal fun recharger(attente: Long) {
        val a = appli ?: return
        // Each call cancels the pending load, and the delay sits inside that load. A burst of
        // onChange events therefore ends in one read, 800 ms after the last event.
        chargement?.cancel()
        chargement = portee.launch {
            if (attente > 0) delay(attente)
            // A null result (permission gone or the read failed) ends the job without publishing,
            // so the previous list and indexes stay in place.
            val nouvelle = runCatching { lire(a) }.getOrNull() ?: return@launch
            val cles = HashMap<String, MutableList<ContactTel>>()
            val noms = HashMap<String, MutableList<ContactTel>>()
            for (t in nouvelle) {
                // One contact storing "+1 514 555 1234" and "514-555-1234" gets the key
                // "5145551234" twice. It is added only once to that key's list.
                t.numeros.distinctBy { it.cle }.forEach { n ->
                    cles.getOrPut(n.cle) { mutableListOf() }.add(t)
                }
                // An empty folded name is not indexed, so blank conversation names can never match
                // it.
                val k = plier(t.nom).trim()
                if (k.isNotEmpty()) noms.getOrPut(k) { mutableListOf() }.add(t)
            }
            // The Compose state is published on the main thread. Images are forgotten first, so no
            // stale photo is shown against the new list.
            withContext(Dispatchers.Main) {
                // Les contacts ont changé : les images en cache peuvent être
                // obsolètes. On les oublie AVANT de publier la liste.
                oublierImagesContenu()
                liste = nouvelle
                parCle = cles
                parNom = noms
            }
        }
    }


    /**
     * Lit TOUT le carnet d'un coup (contacts + tous leurs numéros + photos).
     * null ⇒ permission absente.
     */
    internal fun lire(ctx: Context): List<ContactTel>? {
        // Checked again here because lireMaintenant can call this without going through verifier.
        if (ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) !=
            PackageManager.PERMISSION_GRANTED
        ) return null
        val cr = ctx.contentResolver

        // 1) Contacts (nom + photos).
        data class Base(val nom: String, val photo: String?, val grande: String?)
        // LinkedHashMap keeps the query's localized name order, and liste inherits that order.
        val bases = LinkedHashMap<Long, Base>()
        cr.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Contacts.PHOTO_URI,
            ),
            null,
            null,
            "${ContactsContract.Contacts.DISPLAY_NAME} COLLATE LOCALIZED ASC",
        )?.use { c ->
            while (c.moveToNext()) {
                val nom = c.getString(1)?.trim().orEmpty()
                // Contacts without a display name are dropped, and so are their numbers, because
                // the result is built only from bases.
                if (nom.isEmpty()) continue
                // When there is no full-size photo, the thumbnail is used as the large one too.
                bases[c.getLong(0)] = Base(nom, c.getString(2), c.getString(3) ?: c.getString(2))
            }
        }

        // 2) Tous les numéros, rattachés à leur contact.
        val numeros = HashMap<Long, MutableList<NumeroTel>>()
        cr.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
            ),
            null,
            null,
            null,
        )?.use { c ->
            while (c.moveToNext()) {
                val brut = c.getString(1)?.trim().orEmpty()
                val chiffres = chiffres(brut)
                // Entries with fewer than 3 digits are ignored.
                if (chiffres.length < 3) continue
                // The normalized number is kept only when it is in international form, starting
                // with "+".
                val e164 = c.getString(2)?.takeIf { it.startsWith("+") }
                val type = c.getInt(3)
                val mobile = type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE ||
                    type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE
                numeros.getOrPut(c.getLong(0)) { mutableListOf() }
                    .add(NumeroTel(brut, chiffres, cle(chiffres), e164, mobile))
            }
        }

        return bases.map { (id, b) ->
            val nums = numeros[id].orEmpty().distinctBy { it.chiffres }
            ContactTel(id, b.nom, nums, b.photo, b.grande)
        }
    }

    /**
     * Lit le carnet TOUT DE SUITE, sans attendre un événement. null ⇒ permission
     * absente (ou échec de lecture) ; liste vide ⇒ carnet réellement vide. N'affecte
     * PAS l'état du sélecteur (`permis`/`liste`).
     */
    fun lireMaintenant(ctx: Context): List<ContactTel>? = runCatching { lire(ctx) }.getOrNull()

    /**
     * Demande une relecture IMMÉDIATE du carnet, sans attendre l'événement.
     * No-op si permission absente.
     */
    fun relire() {
        if (permis) recharger(0)
    }

    // ── État interne et préférences ──────────────────────────────────────
    private val portee = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var chargement: Job? = null
    private var prefs: SharedPreferences? = null

    private const val PREFS = "contacts"
    private const val CLE_PHOTOS = "photos"
    private const val CLE_META = "meta"
    private const val CLE_DEMANDEE = "demandee"
    private const val CLE_NOUVEAU = "nouveau_propose"

    /** Chiffres bruts d'un numéro (filtre tout le formatage). */
    fun chiffres(s: String): String = s.filter { it.isDigit() }

    /**
     * Clé de rapprochement d'un numéro : ses 10 derniers chiffres quand il est plus
     * long (l'indicatif éventuel est ignoré).
     */
    fun cle(chiffres: String): String = if (chiffres.length > 10) chiffres.takeLast(10) else chiffres

    /** Clé d'un numéro libre. "" si trop court pour être fiable. */
    fun cleDe(numero: String): String {
        val digits = chiffres(numero)
        // Fewer than 7 digits gives "", which never matches any key, so connu and photoPour find
        // nothing.
        return if (digits.length < 7) "" else cle(digits)
    }


    /** Le numéro appartient-il à un contact du carnet ? */
    fun connu(numero: String): Boolean {
        val k = cleDe(numero)
        return k.isNotEmpty() && parCle.containsKey(k)
    }

    // ── Usages 1 : donner une PHOTO à une bulle ──────────────────────────

    /**
     * Photo du contact pour une conversation. Groupe ⇒ null. Google ⇒ appariement
     * par numéro. Autres services ⇒ matching par NOM, derrière un double consentement
     * (contacts accordés + toggle Meta) ; homonymes ⇒ aucune photo.
     */
    fun photoPour(conv: Conv, grande: Boolean = false): String? {
        if (!photosActives || conv.group) return null
        val cible: ContactTel? = when (conv.service) {
            Service.GOOGLE -> {
                // With no number on the conversation, the single member is used when it looks like
                // a number.
                val n = conv.number.ifEmpty { conv.members.singleOrNull()?.takeIf { estNumero(it) }.orEmpty() }
                val k = cleDe(n)
                // Among contacts sharing the key, the first one that has a photo wins.
                if (k.isEmpty()) null else parCle[k]?.firstOrNull { it.photo != null }
            }
            else -> {
                // This returns from photoPour itself, not only from the when branch.
                if (!metaActives) return null // Meta : opt-in ET consentement contacts requis
                val k = plier(conv.name).trim()
                // singleOrNull returns null for homonyms, so an ambiguous name never gets a photo.
                if (k.isEmpty()) null else parNom[k]?.singleOrNull() // par NOM ; homonymes ⇒ aucun
            }
        }
        if (cible == null) return null
        // Falls back to the other size when the requested one is missing.
        return if (grande) cible.grande ?: cible.photo else cible.photo ?: cible.grande
    }

    // ── Usage 2 : le sélecteur ───────────────────────────────────────────

    /**
     * Cherche un CONTACT par une partie de son NOM (insensible à la casse/aux
     * accents) ou, si [texte] est un numéro d'au moins 3 chiffres, par ses NUMÉROS.
     * Par nom, renvoie les numéros mobiles du contact (à défaut, son 1er numéro) ;
     * par numéro, ceux qui contiennent les chiffres saisis.
     */
    fun chercher(texte: String, max: Int = 8): List<ContactTrouve> {
        if (!permis) return emptyList()
        val q = texte.trim()
        val sans = plier(q)
        // Queries shorter than 2 characters after folding return nothing, so one letter does not
        // list the whole book.
        if (sans.length < 2) return emptyList()
        val parNumero = estNumero(q)
        val chiffresQ = chiffres(q)

        val sorties = mutableListOf<ContactTrouve>()
        val dejaVus = HashSet<String>()
        for (t in liste) {
            if (t.numeros.isEmpty()) continue
            // A query that looks like a number but has fewer than 3 digits falls through to the
            // name match.
            val retenus = if (parNumero && chiffresQ.length >= 3) {
                t.numeros.filter { it.chiffres.contains(chiffresQ) }
            } else if (plier(t.nom).contains(sans)) {
                // Mobiles seulement ; repli sur le 1er numéro s'il n'y a pas de mobile.
                t.numeros.filter { it.mobile }.ifEmpty { listOf(t.numeros.first()) }
            } else {
                emptyList()
            }
            for (n in retenus) {
                // Duplicates are tracked by key across all contacts. A number shared by several
                // contacts is offered only for the first one in liste, which follows the
                // display-name order.
                if (!dejaVus.add(n.cle)) continue // déjà proposé pour un autre contact
                sorties += ContactTrouve(t.nom, n.brut, n.e164 ?: n.brut, n.cle, t.photo ?: t.grande)
                // Stops as soon as max results are collected.
                if (sorties.size >= max) return sorties
            }
        }
        return sorties
    }
}
