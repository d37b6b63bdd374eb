package ca.dalrilio.android

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ca.dalrilio.android.ui.ServicesCaches
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// État partagé de dalrilio : conversations, messages, médias, avatars,
// présence et frappe, nourris par les ponts de chaque service (locaux ou
// passant par le serveur).
//
// Les conteneurs observés par Compose (SnapshotStateList et
// SnapshotStateMap) se modifient ici sur le fil principal.
object Depot {
    private val principal = Handler(Looper.getMainLooper())
    private lateinit var appli: Context

    // Toutes les conversations, tous services confondus, plus récentes d'abord.
    val convs = mutableStateListOf<Conv>()

    // Conversations archivées, tenues à part de la boîte de réception.
    val archives = mutableStateListOf<Conv>()

    // Par id de conversation (préfixé par le service).
    val presences = mutableStateMapOf<String, Presence>()
    val ecrits = mutableStateMapOf<String, Ecrit>()
    val attention = mutableStateMapOf<String, Boolean>()
    val messages = mutableStateMapOf<String, List<Msg>>()
    val plusAnciens = mutableStateMapOf<String, Boolean>()
    val avatars = mutableStateMapOf<String, String>()
    val avatarsAuteurs = mutableStateMapOf<String, String>()
    val mosaiques = mutableStateMapOf<String, List<MembreMosaique>>()
    val medias = mutableStateMapOf<String, String>()
    val echecs = mutableStateMapOf<String, Boolean>() // téléchargement échoué
    val vignettes = mutableStateMapOf<String, String>()

    // tmp_id -> trame d'envoi, gardée pour pouvoir réessayer tant que le
    // message n'est pas confirmé.
    private val envois = HashMap<String, String>()

    // Réaction optimiste -> état avant, jusqu'à la confirmation du pont.
    private val reactionsAvant = HashMap<String, Pair<String, List<Reaction>>>()

    // Médias demandés et pas encore reçus : évite les doublons et porte
    // le témoin de téléchargement visible.
    private val demandes = HashSet<String>()
    val telechargements = mutableStateMapOf<String, Boolean>()

    // Pièces à ouvrir dès l'arrivée du fichier (ouverture demandée mais non en cache).
    private val ouvrirApres = HashSet<String>()
    private val fraiches = HashSet<String>()
    private val demandesFil = HashSet<String>()

    // État de chaque service, DÉMARRAGE au départ.
    val etats = mutableStateMapOf<Service, Etat>().apply {
        for (s in Service.entries) put(s, Etat.DEMARRAGE)
    }
    private var servicesBruts by mutableStateOf<List<Service>>(Service.LOCAUX)
    private var servicesContacts: Set<Service>? = null

    // Google par la messagerie SMS du téléphone plutôt que par le pont.
    // Réglage persistant, observable par l'UI.
    var modeSms by mutableStateOf(false)
        private set
    private const val PREFS_REGLAGES = "reglages"
    private const val CLE_SMS = "google_sms"
    private var generation = 0       // incrémentée au démarrage et à l'arrêt : les rappels d'une génération passée s'ignorent
    private var enMarche = false
    var serveur by mutableStateOf<ConfigServeur?>(null)
        private set
    private var connexion: ConnexionServeur? = null
    private val SERVICES_PRESENCE = listOf(
        Service.MESSENGER, Service.INSTAGRAM, Service.WHATSAPP, Service.TELEGRAM, Service.DISCORD
    )

    val demarre: Boolean get() = enMarche
    fun connexionServeur(): ConnexionServeur? = connexion

    // Liste affichée, ordonnée selon les préférences.
    var services: List<Service>
        get() = Service.ordonnes(ServicesCaches.ordre, servicesBruts)
        private set(v) { servicesBruts = v }

    // Le SMS ne s'applique pas en mode serveur.
    val smsActif: Boolean get() = modeSms && serveur == null
    private val ponts = HashMap<Service, Pont>()
    val avecServeur: Boolean get() = connexion != null
    val serveurCoupeDepuis: Long get() = connexion?.coupeDepuis ?: 0L
    val versionAndroid: Int get() = Build.VERSION.SDK_INT

    val noms = mutableStateMapOf<Service, String>()
    val avatarsMoi = mutableStateMapOf<Service, String>()
    val qr = mutableStateMapOf<Service, String>()
    var etapeTelegram by mutableStateOf<String?>(null)
    var qrLuDiscord by mutableStateOf<String?>(null)
    var indiceTelegram by mutableStateOf<String?>(null)
    var apiTelegram by mutableStateOf<Boolean?>(null)
    val codeAssociation = mutableStateMapOf<Service, String>()
    var emoji by mutableStateOf<String?>(null)
    var besoinNip by mutableStateOf(false)
    var erreurNip by mutableStateOf<String?>(null)
    var erreur by mutableStateOf<String?>(null)
    var chargement by mutableStateOf<String?>(null)
    var visible = false
    var ouverte: String? = null
    var aOuvrir by mutableStateOf<String?>(null)
    var notifier: ((Msg, Conv?) -> Unit)? = null
    var surChangementMode: (() -> Unit)? = null
    val etatDepuis = mutableStateMapOf<Service, Long>()
    val connus = mutableStateMapOf<Service, Boolean>()

    // Frappe en cours, si la présence est activée.
    fun ecritDe(id: String): Ecrit? = if (Marques.presenceEnLigne) ecrits[id] else null

    // L'indicateur de frappe s'éteint seul après six secondes sans nouvelle.
    private fun recevoirEcrit(v: JSONObject) {
        if (!Marques.presenceEnLigne) return
        val cle = chaine(v, "conv").takeIf { it.isNotEmpty() } ?: return
        if (v.optBoolean("on")) {
            val ecrit = Ecrit(chaine(v, "name"), System.currentTimeMillis())
            // put returns null only when nobody was already marked as typing, so the sound plays
            // when typing starts, not on every refresh.
            if (ecrits.put(cle, ecrit) == null) Sons.ecrit(cle)
            principal.postDelayed({
                // The timer only clears the entry it created. If a newer typing event replaced it,
                // that event's own timer does the work. Example: events at 0 s and 4 s clear the
                // indicator at 10 s, not 6 s.
                if (ecrits[cle] === ecrit) { ecrits.remove(cle); Sons.ecritParti(cle) }
            }, 6_000)
        } else if (ecrits.remove(cle) != null) {
            Sons.ecritParti(cle)
        }
    }

    // Présence d'une conversation : un groupe n'en a pas.
    fun presenceDe(c: Conv): Presence? =
        if (Marques.presenceEnLigne && !c.group) presences[c.id] else null

    // Avatar d'une conversation : par id, sinon celui de la conversation parente.
    fun avatarDe(c: Conv): String? =
        avatars[c.id] ?: c.parent.takeIf { it.isNotEmpty() }?.let { avatars[c.service.prefixe + it] }

    fun avatarAuteur(m: Msg): String? =
        m.senderId.takeIf { it.isNotEmpty() }?.let { avatarsAuteurs[Service.de(m.conv).prefixe + it] }

    // Vrai pour une conversation SMS du téléphone.
    fun estSms(id: String) = smsActif && SmsJson.threadDe(id) != null

    private fun monAvatar(service: Service, chemin: String) {
        if (chemin.isEmpty()) return
        avatarsMoi[service] = chemin
        if (Marques.avatarSource.isEmpty()) Marques.choisirAvatar(service.cle)
    }

    fun televerserPhotoPerso(local: File): String? = connexion?.televerserPhoto(local)

    fun demarrer(ctx: Context) {
        // A second call while running does nothing. arreter must run before demarrer can start
        // again.
        if (enMarche) return
        appli = ctx.applicationContext
        enMarche = true
        // Settings callbacks may arrive off the main thread, so they are posted to it before
        // touching Compose state.
        Marques.surPresence = { oui -> principal.post { presenceReglee(oui) } }
        Marques.surNotesContacts = { oui -> principal.post { notesContactsReglees(oui) } }
        Marques.surStories = { oui -> principal.post { storiesReglees(oui) } }
        Stories.demarrer()
        Marques.surContactsPerso = { raw -> ContactsGoogle.appliquerRecues(appli, raw) }
        Sons.init(ctx)
        // Bumping the generation makes every callback posted by an earlier run ignore itself.
        generation++
        val mode = ConfigServeur.lire(appli)
        serveur = mode
        modeSms = appli.getSharedPreferences(PREFS_REGLAGES, Context.MODE_PRIVATE).getBoolean(CLE_SMS, false)
        if (mode != null) {
            // Server callbacks check this generation, so a closed connection cannot change state
            // after a restart or a mode change.
            val gen = generation
            val dossier = ConnexionServeur.dossierCache(appli, mode.adresse)
            val connexionVivante = ConnexionServeur(
                mode,
                dossier,
                { cles ->
                    principal.post { if (gen == generation) servicesOfferts(cles) }
                },
                { v ->
                    principal.post { if (gen == generation) Marques.recu(v) }
                }
            )
            connexion = connexionVivante
            Marques.brancher(mode.empreinte) { connexionVivante.envoyerMarques(it) }
            ContactsPerso.resoudre = connexionVivante::photoLocale
        } else {
            Marques.brancher(null, null)
            ContactsPerso.resoudre = null
        }
        CacheConvs.initialiser(appli)
        // Les services gardés en cache sont connus avant toute reconnexion.
        CacheConvs.servicesGardes().forEach { connus[it] = true }
        // Serveur : les services locaux, plus les services serveur déjà gardés
        // en cache ; le reste suit l'offre du serveur. Local : les services
        // locaux, plus les services serveur dont le binaire est embarqué.
        if (mode != null) {
            services = Service.LOCAUX + CacheConvs.servicesGardes().filter { it.serveurSeulement }
            chargerCache()
            // In server mode only local bridges start here. Server services start when
            // servicesOfferts receives the offer.
            Service.LOCAUX.forEach { lancer(it) }
        } else {
            services = Service.LOCAUX + Service.entries.filter { it.serveurSeulement && embarque(it) }
            chargerCache()
            // In local mode every listed service starts, including server-only ones with an
            // embedded binary.
            services.forEach { lancer(it) }
        }
    }

    private fun presenceReglee(oui: Boolean) {
        // Turning presence off clears presence and typing at once. Turning it on waits for the
        // bridges to report.
        if (!oui) { presences.clear(); ecrits.clear() }
        // Only local bridges get the command. In server mode the change travels with Marques.
        if (connexion == null) SERVICES_PRESENCE.forEach { service ->
            (ponts[service] as? PontLocal)?.envoyer(JSONObject().put("cmd", "presence").put("on", oui))
        }
    }

    private fun notesContactsReglees(oui: Boolean) {
        Notes.contactsRegles(oui)
        if (connexion == null) (ponts[Service.INSTAGRAM] as? PontLocal)
            ?.envoyer(JSONObject().put("cmd", "notes_contacts").put("on", oui))
    }

    private fun storiesReglees(oui: Boolean) {
        Stories.regle(oui)
        if (connexion == null) listOf(Service.INSTAGRAM, Service.MESSENGER).forEach { service ->
            (ponts[service] as? PontLocal)
                ?.envoyer(JSONObject().put("cmd", "stories").put("on", oui))
        }
    }

    // Relit les listes et les fils gardés en cache pour un affichage immédiat.
    private fun chargerCache() {
        services.forEach { service ->
            // Un service déjà chargé garde ses listes : le cache ne les écrase pas.
            if (convs.any { it.service == service } || archives.any { it.service == service }) return@forEach
            val listes = CacheConvs.lireListes(service) ?: return@forEach
            listes.avatars.forEach { (id, path) -> if (id !in avatars) avatars[id] = path }
            listes.mosaiques.forEach { (id, membres) -> if (id !in mosaiques) mosaiques[id] = membres }
            // Conversations already in the archive list are not added again from the cached inbox,
            // and the reverse at the next line.
            if (listes.convs.isNotEmpty()) remplacerConvs(convs + listes.convs.filter { c -> archives.none { it.id == c.id } })
            if (listes.archives.isNotEmpty()) remplacerArchives(archives + listes.archives.filter { c -> convs.none { it.id == c.id } })
        }
        val gen = generation
        CacheConvs.lireFils(services) { fils ->
            if (gen != generation) return@lireFils
            fils.forEach { fil ->
                fil.medias.forEach { (id, path) -> if (id !in medias) medias[id] = path }
                val actuels = messages[fil.conv]
                // A thread that already has messages merges the cached history underneath, instead
                // of replacing it.
                messages[fil.conv] = if (actuels == null) fil.messages else ajouterAnciens(actuels, fil.messages)
                // A value set earlier, by the network or by the cache, wins.
                if (!plusAnciens.containsKey(fil.conv)) plusAnciens[fil.conv] = fil.plus
                // The spinner stops as soon as the cache gives the thread something to show.
                if (chargement == fil.conv && messages[fil.conv].orEmpty().isNotEmpty()) chargement = null
            }
        }
    }

    // Insère un historique plus ancien devant les récents, sans perdre les messages locaux non confirmés.
    private fun ajouterAnciens(deja: List<Msg>, gardes: List<Msg>): List<Msg> {
        // Messages already shown keep their current version. A kept copy with the same id is
        // ignored, and locals stay last.
        val ids = deja.map { it.id }.toHashSet()
        val (distants, locaux) = deja.partition { !it.local }
        return (distants + gardes.filter { it.id !in ids })
            .sortedBy { it.time } + locaux
    }

    // Avec autorité, le réseau fait foi sur la plage horaire qu'il couvre :
    // un message distant gardé dans cette plage et absent de la réponse
    // disparaît. Les messages locaux non confirmés restent en fin de liste.
    private fun fusionner(actuels: List<Msg>, serveur: List<Msg>, autorite: Boolean): List<Msg> {
        // The network copy wins. Local entries in the response are ignored, and duplicate ids keep
        // their first occurrence.
        val serv = serveur.filter { !it.local }.distinctBy { it.id }
        val ids = serv.map { it.id }.toHashSet()
        val tmps = serv.filter { it.tmpId.isNotEmpty() }.map { it.tmpId }.toHashSet()
        // With an empty response the range runs from Long.MAX_VALUE to Long.MIN_VALUE and is
        // empty, so even an authoritative empty page removes nothing.
        val de = serv.minOfOrNull { it.time } ?: Long.MAX_VALUE
        val a = serv.maxOfOrNull { it.time } ?: Long.MIN_VALUE
        val locaux = ArrayList<Msg>()
        val sortis = ArrayList<Msg>()
        for (old in actuels) {
            // A kept message is superseded when the response carries its id, or its tmpId, which
            // means the pending send was confirmed.
            if (old.id in ids || (old.tmpId.isNotEmpty() && old.tmpId in tmps)) continue
            // localPour matches a local echo to its network copy when neither id nor tmpId lines
            // up.
            if (serv.any { old.localPour(it) }) continue
            if (old.local) { locaux.add(old); continue }
            // Example: the response spans times 100 to 300. A kept remote message at 200 that is
            // missing from it is dropped. One at 50 survives because it lies outside the covered
            // range.
            if (autorite && old.time in de..a) continue
            sortis.add(old)
        }
        // Local, unconfirmed messages stay after the sorted remote ones whatever their time, so a
        // pending send never lands mid-history.
        return (serv + sortis).sortedBy { it.time } + locaux
    }

    private fun servicesOfferts(cles: List<String>) {
        if (!enMarche || connexion == null) return
        val dejaLances = Service.entries.filter { it.cle in cles }
        // Les services serveur absents de l'offre s'arrêtent et s'oublient.
        Service.entries.filter { it.serveurSeulement }.forEach { service ->
            if (service in dejaLances) {
                if (service !in ponts) lancer(service)
            } else {
                // A withdrawn service has its bridge stopped, its lists and archive flags dropped,
                // its state reset, and its name and avatar removed.
                ponts.remove(service)?.arreter()
                oublier(service)
                poserEtat(service, Etat.DEMARRAGE)
                noms.remove(service)
                avatarsMoi.remove(service)
            }
        }
        // When the server offers nothing, the list falls back to the local services.
        services = if (dejaLances.isEmpty()) Service.LOCAUX else dejaLances
    }

    fun creerGroupe(service: Service, membres: List<String>, nom: String) {
        val ids = JSONArray().apply { membres.forEach { put(it) } }
        commande(service, JSONObject()
            .put("cmd", "create_group")
            .put("members", ids)
            .put("name", nom.trim()))
    }

    private fun poserEtat(service: Service, etat: Etat) {
        // etatDepuis records when the state last changed, so repeating the same state keeps the
        // old time.
        if (etats[service] != etat) etatDepuis[service] = System.currentTimeMillis()
        etats[service] = etat
        // PRET marks a service as known. That flag survives later disconnects until deconnecter or
        // vider.
        if (etat == Etat.PRET) connus[service] = true
    }

    fun arreter() {
        // Pending cache writes are flushed before the bridges stop.
        CacheConvs.ecrireMaintenant()
        enMarche = false
        // The generation bump makes any event still queued from the stopped bridges or connection
        // be dropped.
        generation++
        ponts.values.forEach { it.arreter() }
        ponts.clear()
        connexion?.fermer()
        connexion = null
        Marques.brancher(null, null)
    }

    private fun changerMode(nouveau: ConfigServeur?) {
        // Running or not is captured before arreter clears enMarche, so only a running app
        // restarts in the new mode.
        val etaitEnMarche = enMarche
        ConfigServeur.garder(appli, nouveau)
        arreter()
        vider()
        // Cached lists and threads belong to the old mode and are erased before the restart.
        CacheConvs.toutEffacer()
        // Retour autonome : les fichiers venus du serveur s'effacent.
        if (nouveau == null) File(appli.filesDir, "distant").deleteRecursively()
        serveur = nouveau
        if (etaitEnMarche) demarrer(appli)
        surChangementMode?.invoke()
    }

    private fun vider() {
        convs.clear(); archives.clear(); archivesDemandees.clear(); archivesRecues.clear(); archivesVoulues = false; messages.clear(); plusAnciens.clear()
        avatars.clear(); avatarsAuteurs.clear(); mosaiques.clear(); medias.clear(); echecs.clear(); vignettes.clear()
        envois.clear(); reactionsAvant.clear(); demandes.clear(); telechargements.clear(); ouvrirApres.clear()
        fraiches.clear(); demandesFil.clear()
        Service.entries.forEach { poserEtat(it, Etat.DEMARRAGE) }
        connus.clear(); services = Service.LOCAUX
        noms.clear(); avatarsMoi.clear(); qr.clear(); codeAssociation.clear()
        presences.clear(); ecrits.clear(); attention.clear()
        Notes.vider(); Stories.vider()
        emoji = null; besoinNip = false; erreurNip = null; erreur = null; chargement = null
    }

    private fun environnement(): Map<String, String> {
        val data = File(appli.filesDir, "dalrilio").apply { mkdirs() }
        val media = File(appli.filesDir, "media").apply { mkdirs() }
        val tmp = File(appli.cacheDir, "pont").apply { mkdirs() }
        return mapOf(
            "DALRILIO_DATA" to data.path,
            "DALRILIO_MEDIA" to media.path,
            "HOME" to appli.filesDir.path,
            "TMPDIR" to tmp.path,
            "SSL_CERT_DIR" to "/system/etc/security/cacerts",
            "DALRILIO_PRESENCE" to if (Marques.presenceEnLigne) "1" else "0",
            "DALRILIO_NOTES" to if (Marques.notesContacts) "1" else "0",
            "DALRILIO_STORIES" to if (Marques.stories) "1" else "0"
        )
    }

    private fun recevoirPresence(v: JSONObject) {
        if (!Marques.presenceEnLigne) return
        val item = v.optJSONObject("item") ?: return
        val conv = chaine(item, "conv").takeIf(String::isNotEmpty) ?: return
        // Au-delà de 2000 entrées, seules les présences déjà connues se mettent à jour.
        if (presences.size > 2000 && conv !in presences) return
        presences[conv] = Presence(item.optBoolean("online"), item.optLong("last_active", 0))
    }

    private fun executable(nom: String) = File(appli.applicationInfo.nativeLibraryDir, nom)

    // Binaire natif embarqué du pont de chaque service serveur.
    private fun executableDe(service: Service): File? = when (service) {
        Service.WHATSAPP -> executable("libjasette-wa.so")
        Service.SIGNAL -> executable("libjasette-signal.so")
        Service.X -> executable("libjasette-x.so")
        Service.TELEGRAM -> executable("libjasette-telegram.so")
        Service.BLUESKY -> executable("libjasette-bluesky.so")
        Service.DISCORD -> executable("libjasette-discord.so")
        Service.REDDIT -> executable("libjasette-reddit.so")
        Service.LINKEDIN -> executable("libjasette-linkedin.so")
        else -> null
    }

    // Vrai si le binaire du service est présent.
    private fun embarque(service: Service) = executableDe(service)?.isFile == true

    private fun lancer(service: Service) {
        // Pas de binaire local et pas de serveur : rien à lancer, l'état reste DÉMARRAGE.
        if (service.serveurSeulement && connexion == null && !embarque(service)) return
        val gen = generation
        var courant: Pont? = null
        val surEvenement: (JSONObject) -> Unit = { v ->
            if (service.meta) prefixerMeta(v, service)
            principal.post {
                // courant is captured by reference and set once the bridge is built. An event from
                // a bridge that was stopped or replaced, for example the Google bridge relaunched
                // after a switch to SMS, no longer matches ponts[service] and is dropped, as are
                // events from before a stop or restart, whose generation is stale.
                if (gen != generation || ponts[service] !== courant) return@post
                if (service.serveurSeulement && service !in services) return@post
                // Every non-meta bridge event is handled as Google.
                if (service.meta) nouvelleMeta(v, service) else nouvelle(v, Service.GOOGLE)
            }
        }
        try {
            val pont = when {
                connexion != null ->
                    PontDistant(service.cle, connexion!!, surEvenement)
                service == Service.GOOGLE && modeSms ->
                    PontSms(appli, surEvenement)
                service == Service.GOOGLE ->
                    PontLocal("google", executable("libjasette-pont.so"), environnement(), surEvenement)
                service.serveurSeulement ->
                    PontLocal(service.cle, executableDe(service)!!, environnement(), surEvenement)
                else -> {
                    val env = environnement() + ("DALRILIO_META_SERVICE" to service.cle)
                    // Instagram prend son binaire dédié s'il est embarqué.
                    val ig = executable("libjasette-ig.so")
                    // Any service other than Instagram, and Instagram without its own binary, uses
                    // the shared meta binary.
                    val meta = if (service == Service.INSTAGRAM && ig.isFile) ig
                               else executable("libjasette-meta.so")
                    PontLocal(service.cle, meta, env, surEvenement)
                }
            }
            courant = pont
            ponts[service] = pont
        } catch (e: Exception) {
            Log.e("dalrilio", "pont ${service.court}", e)
            erreur = t("Le pont ne démarre pas") + " (${service.court}) : ${e.message}"
            poserEtat(service, Etat.ARRETE)
        }
    }

    // Envoi vers le pont dont la commande porte le préfixe (défaut : Google).
    fun commande(v: JSONObject) {
        (deprefixerMeta(v) ?: Service.GOOGLE).let { ponts[it]?.envoyer(v) }
    }
    fun commande(service: Service, v: JSONObject) { ponts[service]?.envoyer(v) }

    // ───── Serveur : jumelage, et vérification qui lie deux appareils ─────

    var choixClient by mutableStateOf(false)
    var verifClient by mutableStateOf<Verification?>(null)
    var serveurOccupe by mutableStateOf(false)
        private set
    var erreurServeur by mutableStateOf<String?>(null)
    var jumelageReussi by mutableStateOf(false)
    var accueilAutonome by mutableStateOf(false)

    var mcp by mutableStateOf<EtatMcp?>(null)
        private set
    var mcpOccupe by mutableStateOf(false)
        private set
    var mcpErreur by mutableStateOf<String?>(null)
        private set

    fun actionMcp(action: String, envoi: Boolean? = null) {
        // Without a server connection the call does nothing.
        val c = connexion ?: return          // ne touche qu'au serveur
        // Only one request at a time. The flag clears in finally, posted after the result, so the
        // UI sees the answer before the busy flag drops.
        if (mcpOccupe) return
        mcpOccupe = true; mcpErreur = null
        Thread({
            try {
                val r = c.commandeMcp(action, envoi)
                principal.post { mcp = r; mcpErreur = r.erreur }
            } catch (e: Exception) {
                principal.post { mcpErreur = e.message ?: e.toString() }
            } finally { principal.post { mcpOccupe = false } }
        }, "serveur-mcp").start()
    }

    // Exécute une tâche serveur hors du fil principal ; l'occupation se montre.
    private fun tacheServeur(action: () -> Unit) {
        // Errors from the action are shown through erreurServeur, and the busy flag always drops
        // at the end.
        serveurOccupe = true; erreurServeur = null
        Thread({
            try { action() } catch (e: Exception) {
                principal.post { erreurServeur = e.message ?: e.toString() }
            } finally { principal.post { serveurOccupe = false } }
        }, "serveur-jumelage").start()
    }

    // Étape 1 du client : vérifier l'adresse et le code ; l'utilisateur
    // compare ensuite les codes.
    fun verifierClient(adresse: String, code: String) {
        // Only digits count, so "123 456" is accepted as a six-digit code.
        val a = adresse.trim(); val c = code.filter { it.isDigit() }
        if (a.isEmpty() || c.length != 6) {
            erreurServeur = t("Entre l'adresse du serveur et le code à 6 chiffres qu'il affiche.")
            return
        }
        tacheServeur {
            val verif = Jumelage.verifier(a, c)
            principal.post { verifClient = verif }
        }
    }

    // Étape 2 : les codes concordent ; on jumelle et on bascule en mode serveur.
    fun jumelerClient() {
        val verif = verifClient ?: return
        val nom = Jumelage.nomAppareil(appli)
        tacheServeur {
            val mode = Jumelage.jumeler(verif, nom)
            principal.post {
                verifClient = null
                choixClient = false
                jumelageReussi = true
                // Switches to the paired server, which stops every bridge, clears state and cache,
                // and restarts if running.
                changerMode(mode)       // bascule et relance tout
            }
        }
    }

    // Les codes divergent : le jumelage est abandonné.
    fun refuserVerification() {
        verifClient = null
        erreurServeur = t("Jumelage annulé : les codes ne correspondaient pas.")
    }

    // Retour à un dalrilio autonome, sans serveur.
    fun utiliserCetAppareil() {
        choixClient = false; verifClient = null; erreurServeur = null
        // Already local: nothing to switch.
        if (serveur != null) changerMode(null)
    }

    fun connecterGoogle(cookies: Map<String, String>) {
        erreur = null
        commande(Service.GOOGLE, JSONObject().put("cmd", "google").put("cookies", JSONObject(cookies)))
    }

    // Cookies de session Meta et plateforme visée.
    fun connecterMeta(service: Service, cookies: Map<String, String>, plateforme: String) {
        erreur = null
        commande(service, JSONObject().put("cmd", "login")
            .put("cookies", JSONObject(cookies))
            .put("platform", plateforme))
    }

    fun deconnecter(service: Service) {
        // With SMS active, disconnecting Google turns SMS off and relaunches the bridge instead of
        // unpairing.
        if (service == Service.GOOGLE && smsActif) { utiliserSms(appli, false); return }
        connus.remove(service); qr.remove(service); codeAssociation.remove(service)
        oublier(service)
        // Keys are collected before removal, so the map is not changed while it is being walked.
        messages.keys.filter { Service.de(it) == service }.forEach { messages.remove(it); plusAnciens.remove(it) }
        fraiches.removeAll { Service.de(it) == service }
        demandesFil.removeAll { Service.de(it) == service }
        CacheConvs.effacer(service)
        // Google et les services serveur se désassocient ; les autres se déconnectent.
        val cmd = if (service == Service.GOOGLE || service.serveurSeulement) "unpair" else "logout"
        commande(service, JSONObject().put("cmd", cmd))
    }

    // Persiste et applique le choix SMS. Hors mode serveur, le pont Google
    // s'arrête, son état s'efface et il se relance selon le nouveau choix.
    fun utiliserSms(ctx: Context, oui: Boolean) {
        ctx.applicationContext.getSharedPreferences(PREFS_REGLAGES, Context.MODE_PRIVATE)
            .edit().putBoolean(CLE_SMS, oui).apply()
        modeSms = oui
        // The choice is saved in every case, but the Google bridge only changes when running in
        // local mode.
        if (!enMarche || serveur != null) return
        ponts.remove(Service.GOOGLE)?.arreter()
        emoji = null; erreur = null
        noms.remove(Service.GOOGLE); avatarsMoi.remove(Service.GOOGLE)
        oublier(Service.GOOGLE)
        messages.keys.filter { Service.de(it) == Service.GOOGLE }.forEach { messages.remove(it); plusAnciens.remove(it) }
        fraiches.removeAll { Service.de(it) == Service.GOOGLE }
        demandesFil.removeAll { Service.de(it) == Service.GOOGLE }
        CacheConvs.effacer(Service.GOOGLE)
        poserEtat(Service.GOOGLE, Etat.DEMARRAGE)
        // The new bridge follows modeSms, which was already set above.
        lancer(Service.GOOGLE)
    }

    fun associerQr(service: Service) {
        erreur = null; codeAssociation.remove(service)
        commande(service, JSONObject().put("cmd", "pair"))
    }

    fun associerTelephone(numero: String) {
        erreur = null; codeAssociation.remove(Service.WHATSAPP); qr.remove(Service.WHATSAPP)
        commande(Service.WHATSAPP, JSONObject().put("cmd", "pair_phone").put("number", numero))
    }

    fun telegramApi(id: String, hash: String) {
        erreur = null
        commande(Service.TELEGRAM, JSONObject().put("cmd", "api").put("api_id", id).put("api_hash", hash))
    }

    fun telegramNumero(numero: String) {
        erreur = null; qr.remove(Service.TELEGRAM); etapeTelegram = "attente"
        commande(Service.TELEGRAM, JSONObject().put("cmd", "login").put("number", numero))
    }

    fun telegramCode(code: String) {
        erreur = null; etapeTelegram = "attente"
        commande(Service.TELEGRAM, JSONObject().put("cmd", "login_code").put("code", code))
    }

    fun telegramMotDePasse(mdp: String) {
        erreur = null; etapeTelegram = "attente"
        commande(Service.TELEGRAM, JSONObject().put("cmd", "login_password").put("password", mdp))
    }

    // identifiant = poignée ou e-mail ; le mot de passe part au pont.
    fun blueskyConnexion(identifiant: String, motDePasse: String) {
        erreur = null
        // The state is set to pairing before the command, so the screen waits while the bridge
        // answers.
        poserEtat(Service.BLUESKY, Etat.ASSOCIATION)
        commande(Service.BLUESKY, JSONObject()
            .put("cmd", "login").put("number", identifiant).put("password", motDePasse))
    }

    fun discordQr() {
        erreur = null; qrLuDiscord = null; qr.remove(Service.DISCORD)
        commande(Service.DISCORD, JSONObject().put("cmd", "pair"))
    }

    fun discordJeton(jeton: String) {
        erreur = null; qrLuDiscord = null; qr.remove(Service.DISCORD)
        poserEtat(Service.DISCORD, Etat.ASSOCIATION)
        commande(Service.DISCORD, JSONObject().put("cmd", "login").put("token", jeton))
    }

    // Cookies d'une session X et NIP.
    fun connecterX(cookies: Map<String, String>, pin: String) {
        erreur = null
        commande(Service.X, JSONObject().put("cmd", "login")
            .put("cookies", JSONObject(cookies)).put("pin", pin))
    }

    fun envoyerNip(nip: String) {
        erreurNip = null
        commande(Service.MESSENGER, JSONObject().put("cmd", "history_pin").put("pin", nip))
    }

    // Événements propres aux services autres que Google ; le reste passe à nouvelle.
    private fun nouvelleMeta(v: JSONObject, service: Service) {
        when (chaine(v, "ev")) {
            "qr" -> {
                // Le pont Discord parle de data
                val data = chaine(v, "code").ifEmpty { chaine(v, "data") }
                if (data.isNotEmpty()) qr[service] = data
                if (service == Service.DISCORD) qrLuDiscord = null
            }
            "account" -> chaine(v, "name").takeIf { it.isNotEmpty() }?.let { noms[service] = it }
                ?: noms.remove(service)
            "avatar_moi" -> monAvatar(service, chaine(v, "path"))
            "pair_code" -> chaine(v, "code").takeIf { it.isNotEmpty() }?.let { codeAssociation[service] = it; qr.remove(service) }
            "qr_scanned" -> if (service == Service.DISCORD) qrLuDiscord = chaine(v, "name")
            "paired" -> { qr.remove(service); codeAssociation.remove(service); poserEtat(service, Etat.CONNEXION) }
            "search" -> recevoirRecherche(v, service)
            "api" -> apiTelegram = v.optBoolean("set")
            "login_step" -> {
                val etape = chaine(v, "step")
                if (etape == "password") chaine(v, "hint").takeIf { it.isNotEmpty() }?.let { indiceTelegram = it }
                else indiceTelegram = null
                etapeTelegram = etape.ifEmpty { null }
                qr.remove(service)
            }
            "notes", "note_moi", "note_result" -> Notes.recevoir(v, service)
            "presence" -> recevoirPresence(v)
            "stories" -> Stories.recevoir(v, service)
            "history_pin" -> when {
                v.optBoolean("needed") -> besoinNip = true
                v.optBoolean("ok") -> { besoinNip = false; erreurNip = null }
                v.optBoolean("declined") -> besoinNip = false
                chaine(v, "text").isNotEmpty() -> erreurNip = chaine(v, "text")
            }
            "state" -> {
                val ancien = etat(service)
                val nouvel = Etat.de(chaine(v, "state"), ancien)
                poserEtat(service, nouvel)
                // Only on the change into ready: fetch 50 conversations, archives if wanted, and
                // reload threads.
                if (nouvel == Etat.PRET && ancien != Etat.PRET) {
                    commande(service, JSONObject().put("cmd", "conversations").put("count", 50))
                    pretPourArchives(service)
                    filsAuPret(service)
                }
                // An unpaired service loses its conversation lists, notes and stories.
                if (nouvel == Etat.NON_ASSOCIE) { oublier(service); Notes.oublier(service); Stories.oublier(service) }
                if (nouvel == Etat.PRET && ancien != Etat.PRET && service == Service.INSTAGRAM)
                    Notes.demanderListe(true)
                // Hors PRÊT, les présences du service ne valent plus rien.
                if (nouvel != Etat.PRET)
                    // Keys are collected first so entries can be removed while walking them.
                    presences.keys.filter { Service.de(it) == service }.forEach { presences.remove(it) }
                if (nouvel != Etat.ASSOCIATION) {
                    qr.remove(service); codeAssociation.remove(service)
                    if (service == Service.TELEGRAM) { etapeTelegram = null; indiceTelegram = null }
                    if (service == Service.DISCORD) qrLuDiscord = null
                }
            }
            "pont_ferme" -> pontFerme(service)
            "hello" -> Unit
            "e2ee" -> Unit
            "error" -> {
                val texte = chaine(v, "text")
                if (chaine(v, "where") == "search")
                    Log.d("dalrilio", "search ${service.court} : erreur (${texte.length} car.)")
                if (chaine(v, "where") == "react") annulerReactions()
                if (chaine(v, "where") == "messages") {
                    chargement = null
                    demandesFil.removeAll { Service.de(it) == service }
                }
                // The service short name prefixes the message so the user knows which bridge
                // failed.
                if (texte.isNotEmpty()) erreur = "${service.court} : ${t(texte)}"
                if (service == Service.TELEGRAM && etapeTelegram == "attente") etapeTelegram = null
            }
            else -> nouvelle(v, service)
        }
    }

    // Événements génériques du pont, routés par id de conversation.
    private fun nouvelle(v: JSONObject, service: Service) {
        when (chaine(v, "ev")) {
            "conversation" -> {
                val item = v.optJSONObject("item") ?: return
                val conv = Conv.de(item)
                val autres = convs.filter { it.id != conv.id }
                val autresArchives = archives.filter { it.id != conv.id }
                // A conversation lives in exactly one of convs and archives. The update removes it
                // from both, then inserts it where its archived flag says.
                if (conv.archived) { remplacerConvs(autres); remplacerArchives(autresArchives + conv) }
                else { remplacerConvs(autres + conv); if (autresArchives.size != archives.size) remplacerArchives(autresArchives) }
                // Auto-open is requested only for conversations not marked private.
                if (v.optBoolean("open") && !Marques.estPrivee(conv.id)) aOuvrir = conv.id
            }
            "sent" -> {
                // Envoi refusé : le message provisoire passe en échec.
                if (!v.optBoolean("ok")) {
                    val tmp = chaine(v, "tmp_id")
                    // Iterates over a copy because entries are reassigned inside the loop.
                    messages.toMap().forEach { (conv, liste) ->
                        if (liste.any { it.tmpId == tmp })
                            messages[conv] = liste.map { if (it.tmpId == tmp) it.copy(status = "ÉCHEC") else it }
                    }
                }
            }
            "messages" -> {
                val conv = chaine(v, "conv")
                val items = v.optJSONArray("items")?.let { a -> (0 until a.length()).map { Msg.de(a.getJSONObject(it)) } } ?: emptyList()
                val vieux = v.optBoolean("older")
                val cache = v.optBoolean("cache")
                val avant = messages[conv].orEmpty()
                if (vieux) {
                    // Page précédente : ajoutée en haut, doublons écartés.
                    messages[conv] = (items.filter { m -> avant.none { it.id == m.id } } + avant)
                    plusAnciens[conv] = v.optBoolean("more")
                } else {
                    val periode = items.minOfOrNull { it.time }
                    // Une réponse qui ne vient pas du cache fait autorité.
                    val verite = fusionner(avant, items, autorite = !cache)
                    messages[conv] = verite
                    // Il reste des plus anciens si le pont le dit, ou si des
                    // messages distants gardés précèdent la page reçue.
                    plusAnciens[conv] = v.optBoolean("more") || (periode != null && verite.any { !it.local && it.time < periode })
                    if (!cache) {
                        fraiches.add(conv)
                        demandesFil.remove(conv)
                    }
                }
                // Une réponse du cache n'arrête le chargement que si elle montre quelque chose.
                if (chargement == conv)
                    // A cache reply that shows nothing keeps the spinner, because the network
                    // reply is still due.
                    if (vieux || !cache || messages[conv].orEmpty().isNotEmpty()) chargement = null
                if (!vieux && visible && ouverte == conv) marquerLu(conv)
                CacheConvs.noterFil(conv)
            }
            "conversations" -> {
                val arr = v.optJSONArray("items") ?: return
                erreur = null
                // A list may repeat a conversation. The first copy of each id is kept.
                val distinctes = (0 until arr.length()).map { Conv.de(arr.getJSONObject(it)) }.distinctBy { it.id }
                if (chaine(v, "folder") == "archive" || v.optBoolean("archive")) {
                    // An archive list replaces only this service's archived conversations.
                    remplacerArchives(archives.filter { it.service != service } + distinctes)
                    archivesRecues[service] = true
                } else remplacerConvs(convs.filter { it.service != service } + distinctes)
            }
            "message" -> v.optJSONObject("item")?.let { recevoirMessage(Msg.de(it)) }
            "typing" -> recevoirEcrit(v)
            "account" -> chaine(v, "email").takeIf { it.isNotEmpty() }?.let { noms[Service.GOOGLE] = it }
            "paired" -> { emoji = null; poserEtat(Service.GOOGLE, Etat.CONNEXION) }
            "avatar_moi" -> monAvatar(Service.GOOGLE, chaine(v, "path"))
            "avatar" -> {
                val id = chaine(v, "conv")
                val chemin = chaine(v, "path")
                if (id.isNotEmpty() && chemin.isNotEmpty()) {
                    avatars[id] = chemin
                    CacheMarques.noterAvatar(id)
                    CacheConvs.noterListes()
                }
            }
            "sender_avatar" -> {
                val id = chaine(v, "id"); val chemin = chaine(v, "path")
                val serviceAuteur = Service.deCle(chaine(v, "service")) ?: service
                if (id.isNotEmpty() && chemin.isNotEmpty()) avatarsAuteurs[serviceAuteur.prefixe + id] = chemin
            }
            "avatars_groupe" -> {
                val conv = chaine(v, "conv"); val membres = MembreMosaique.liste(v.optJSONArray("members"))
                if (conv.isNotEmpty() && membres.isNotEmpty()) {
                    mosaiques[conv] = membres
                    // L'avatar qui n'est que la photo d'un membre cède la place à la mosaïque.
                    if (avatars[conv]?.let { p -> membres.any { it.photo == p } } == true) avatars.remove(conv)
                    CacheConvs.noterListes()
                }
            }
            "media" -> {
                val media = chaine(v, "media_id")
                // A reply ends the pending request whether it succeeded or failed, so a later
                // telecharger can try again.
                demandes.remove(media)
                telechargements.remove(media)
                val chemin = chaine(v, "path")
                if (chemin.isNotEmpty()) {
                    medias[media] = chemin; echecs.remove(media)
                    if (ouvrirApres.remove(media))
                        ouvrirFichier(media, chemin)       // l'ouverture attendait le fichier
                    // Les fils qui portent la pièce gardent son chemin en cache.
                    messages.forEach { (conv, liste) ->
                        if (liste.any { it.attachments.any { piece -> piece.mediaId == media } }) CacheConvs.noterFil(conv)
                    }
                } else { echecs[media] = true; ouvrirApres.remove(media) }
            }
            "state" -> {
                val ancien = etat(Service.GOOGLE)
                poserEtat(Service.GOOGLE, Etat.de(chaine(v, "state"), ancien))
                // Google re-requests archives on every ready event, if they were wanted, not only
                // on the change to ready.
                when (etat(Service.GOOGLE)) {
                    Etat.NON_ASSOCIE -> { emoji = null; oublier(Service.GOOGLE) }
                    Etat.PRET -> {
                        emoji = null
                        if (ancien != Etat.PRET) {
                            commande(Service.GOOGLE, JSONObject().put("cmd", "conversations").put("count", 50))
                            filsAuPret(Service.GOOGLE)
                        }
                        pretPourArchives(Service.GOOGLE)
                    }
                    else -> Unit
                }
            }
            "emoji" -> emoji = chaine(v, "emoji").ifEmpty { null }
            "deleted" -> {
                // return here leaves nouvelle entirely when the event has no conversation id.
                val id = chaine(v, "conv").ifEmpty { return }
                if (convs.any { it.id == id }) remplacerConvs(convs.filter { it.id != id })
                if (archives.any { it.id == id }) remplacerArchives(archives.filter { it.id != id })
                messages.remove(id)
                CacheConvs.noterFil(id)
                Marques.oublier(id)
            }
            "pont_ferme" -> pontFerme(service)
            "search" -> recevoirRecherche(v, Service.GOOGLE)
            "error" -> {
                val texte = chaine(v, "text")
                if (chaine(v, "where") == "search") Log.d("dalrilio", "search ${service.court} : erreur (${texte.length} car.)")
                if (chaine(v, "where") == "react") annulerReactions()
                if (texte.isNotEmpty()) erreur = t(texte)
                // A Google message error drops every pending thread request, not only Google's.
                if (chaine(v, "where") == "messages") { chargement = null; demandesFil.clear() }
            }
        }
    }

    private fun recevoirMessage(m: Msg) {
        // The confirmed message ends the retry option and any pending reaction revert for it.
        if (m.tmpId.isNotEmpty()) envois.remove(m.tmpId)
        reactionsAvant.remove(m.id)
        val ouvert = ouverte == m.conv && visible
        val liste = messages[m.conv].orEmpty().toMutableList()
        // Match first on id or shared tmpId, and only then on localPour, so an exact match always
        // takes priority.
        var idx = liste.indexOfFirst { it.id == m.id || (m.tmpId.isNotEmpty() && it.tmpId == m.tmpId) }
        if (idx < 0) idx = liste.indexOfFirst { it.localPour(m) }
        val nouveau: Boolean
        if (idx >= 0) {
            // Remplacer un message local par un message reçu d'un autre compte comme une arrivée.
            nouveau = liste[idx].local && !m.fromMe
            liste[idx] = m
        } else {
            liste.add(m)
            // Messages are kept in time order after an insert.
            if (liste.size > 1) liste.sortBy { it.time }
            nouveau = true
        }
        messages[m.conv] = liste
        CacheConvs.noterFil(m.conv)
        if (nouveau && !m.fromMe) {
            // Le message arrivé remplace l'indicateur de frappe.
            if (ecrits.remove(m.conv) != null) Sons.ecritParti(m.conv)
            Sons.recu(m.conv, m.time)
        }

        // Conversation mise à jour au passage ; un grand groupe demande
        // l'attention seulement selon demandeAttention.
        val base = conv(m.conv)
        // Attention is flagged only for large groups, only when the thread isn't on screen, and
        // only when demandeAttention accepts the message.
        if (nouveau && !ouvert && base != null && base.large && demandeAttention(m))
            attention[m.conv] = true
        if (base != null) {
            // Un message plus ancien que la conversation ne remplace pas son aperçu.
            val arriere = base.time > m.time
            val etape = if (arriere) base
                else base.copy(preview = m.apercu(), fromMe = m.fromMe)
            val mis = etape.copy(time = maxOf(etape.time, m.time))
            // Non lu seulement si le fil n'est pas ouvert à l'écran.
            val marque = if (nouveau && !arriere && !m.fromMe && !ouvert) mis.copy(unread = true) else mis
            if (convs.any { it.id == marque.id }) remplacerConvs(convs.map { if (it.id == marque.id) marque else it })
            else remplacerArchives(archives.map { if (it.id == marque.id) marque else it })
        }

        if (nouveau && !m.fromMe) Marques.desarchiverSiRecu(m.conv, m.time)

        // Everything below handles incoming messages from others. Confirmations and our own sends
        // stop here.
        if (!nouveau || m.fromMe) return
        if (ouvert) {
            // The open, visible thread is marked read on the bridge right away, so it never
            // becomes unread.
            commande(JSONObject().put("cmd", "read").put("conv", m.conv).put("msg", m.id))
        } else {
            // Pas de notification pour une conversation privée, filtrée par les
            // règles de groupe, promotionnelle ou en sourdine.
            if (!Marques.estPrivee(m.conv) && notifierMessage(base, m) && !RegroupementAuto.promo(base) && notificationPermise(m.conv)) notifier?.invoke(m, base)
        }
    }

    private var archivesVoulues = false
    private val archivesDemandees = mutableStateMapOf<Service, Boolean>()
    val archivesRecues = mutableStateMapOf<Service, Boolean>()

    private fun remplacerConvs(liste: List<Conv>) {
        // Every replacement keeps newest-first order and notifies the list caches.
        val triee = liste.sortedByDescending { it.time }
        convs.clear(); convs.addAll(triee); CacheMarques.noter(triee); CacheConvs.noterListes(); Raccourcis.noter()
    }

    private fun remplacerArchives(liste: List<Conv>) {
        val triee = liste.sortedByDescending { it.time }
        archives.clear(); archives.addAll(triee); CacheMarques.noter(triee); CacheConvs.noterListes()
    }

    fun conv(id: String): Conv? = convs.firstOrNull { it.id == id } ?: archives.firstOrNull { it.id == id }

    // Archivage propre à Dalrilio, pour les services sans archive native.
    fun archiveeDalrilio(id: String): Boolean = !Service.de(id).archiveNatif && Marques.estArchivee(id)

    /**
     * A conversation counts as archived if the bridge says so, if it sits in the archive list, or
     * if Dalrilio archived it.
     */
    fun estArchivee(c: Conv): Boolean = c.archived || c.id in archives.map { it.id } || archiveeDalrilio(c.id)

    val boite: List<Conv> get() = convs.filter { !archiveeDalrilio(it.id) && !Marques.estPrivee(it.id) && !Marques.estSpam(it.id) }

    fun dansBoite(c: Conv): Boolean = dansBoiteDeReception(c)

    val inbox: List<Conv> get() = boite.filter { dansBoite(it) }
    val groupes: List<Conv> get() = boite.filter { it.large }

    // Archives des services et archives propres à Dalrilio, sans les privées ni le spam.
    val toutesArchives: List<Conv>
        get() = (archives + convs.filter { archiveeDalrilio(it.id) })
            .distinctBy { it.id }
            .filter { !Marques.estPrivee(it.id) && !Marques.estSpam(it.id) }
            .sortedByDescending { it.time }
    val privees: List<Conv> get() = (convs + archives).filter { Marques.estPrivee(it.id) }.distinctBy { it.id }.sortedByDescending { it.time }

    private fun oublier(service: Service) {
        if (convs.any { it.service == service }) remplacerConvs(convs.filter { it.service != service })
        if (archives.any { it.service == service }) remplacerArchives(archives.filter { it.service != service })
        // Reconnexion = nouvelle session : les archives se redemandent.
        archivesDemandees.remove(service); archivesRecues.remove(service)
    }

    // À la demande seulement : elles n'entrent pas dans le chargement de départ.
    fun chargerArchives() {
        archivesVoulues = true
        Service.entries.filter { pret(it) }.forEach(::demanderArchives)
    }

    // Appelé quand un service passe à PRÊT : ne demande les archives que si elles ont été voulues.
    private fun pretPourArchives(service: Service) {
        if (!archivesVoulues) return
        // Clearing the flag first means a service that becomes ready again, such as after a
        // reconnection, asks for its archives anew.
        archivesDemandees.remove(service)
        demanderArchives(service)
    }

    private fun demanderArchives(service: Service) {
        // put returns the previous value. true means the archive list was already requested in
        // this session.
        if (archivesDemandees.put(service, true) == true) return
        commande(service, JSONObject().put("cmd", "conversations").put("folder", "archive").put("count", 100))
    }

    /**
     * True while any service has been asked for archives and no archive list has come back for it.
     */
    val archivesEnAttente: Boolean get() = archivesDemandees.keys.any { archivesRecues[it] != true }

    // Pont fermé : relancé après cinq secondes s'il ne s'est pas rétabli.
    private fun pontFerme(service: Service) {
        // After a stop the delayed relaunch does nothing. A bridge that came back alive by then is
        // left running.
        if (!enMarche) return
        poserEtat(service, Etat.ARRETE)
        principal.postDelayed({
            if (!enMarche) return@postDelayed
            val pont = ponts[service]
            if (pont != null && pont.vivant()) return@postDelayed
            // A service removed from the list in the meantime is not relaunched.
            if (service in services) lancer(service)
        }, 5000)
    }

    // ───── Conversation ouverte : chargement, défilement, lecture ─────

    fun ouvrir(id: String) {
        ouverte = id
        // Le fil se redemande tant qu'il n'a pas été rafraîchi ; l'indicateur
        // de chargement ne s'affiche que s'il n'y a rien à montrer.
        val sansHistorique = messages[id].isNullOrEmpty()
        // A thread already refreshed this session is not requested again. The spinner shows only
        // when nothing is cached.
        if (id !in fraiches) {
            if (sansHistorique) chargement = id
            demanderFil(id)
        }
        // Marked read at once only if there is history and the service is ready.
        if (!sansHistorique && pret(Service.de(id))) marquerLu(id)
    }

    // Précharge le fil avant l'ouverture, sans indicateur de chargement.
    fun prechargerFil(id: String) { if (id !in fraiches) demanderFil(id) }

    // Une seule demande en cours par fil.
    private fun demanderFil(id: String) {
        // add returns false when a request for this thread is already pending. The entry is
        // cleared by the reply or by an error, and when the service becomes ready again.
        if (!demandesFil.add(id)) return
        commande(JSONObject().put("cmd", "messages").put("conv", id).put("count", 60))
    }

    // Au passage à PRÊT, les fils du service se redemandent et le fil ouvert se recharge.
    private fun filsAuPret(service: Service) {
        fraiches.removeAll { Service.de(it) == service }
        demandesFil.removeAll { Service.de(it) == service }
        // Reopening the visible thread asks for it again now that its freshness was cleared.
        ouverte?.takeIf { Service.de(it) == service }?.let(::ouvrir)
    }

    // Les plus anciens du fil ouvert.
    fun plusVieux(id: String) {
        // The oldest remote message is the anchor for the next page. With no remote message there
        // is no anchor and nothing is requested.
        val ancien = messages[id]?.firstOrNull { !it.local } ?: return
        // A load already running for this thread blocks a second request.
        if (chargement == id) return
        chargement = id
        commande(JSONObject().put("cmd", "messages").put("conv", id).put("count", 60)
            .put("before", ancien.id).put("before_time", ancien.time))
    }

    fun marquerLu(id: String) {
        val dernier = messages[id]?.lastOrNull { !it.local }
        if (dernier != null)
            commande(JSONObject().put("cmd", "read").put("conv", id).put("msg", dernier.id))
        attention.remove(id)
        // Non lu et mentions s'effacent ensemble.
        if (convs.any { it.id == id && (it.unread || it.mentions > 0) })
            remplacerConvs(convs.map { if (it.id == id) it.copy(unread = false, mentions = 0) else it })
    }

    fun marquerTousLus(ids: Collection<String>) {
        val cibles = ids.toSet()
        // An empty set sends nothing.
        if (cibles.isEmpty()) return
        cibles.forEach { id ->
            commande(JSONObject().put("cmd", "read").put("conv", id).apply {
                // The read command carries a message id only when a remote message is known.
                messages[id]?.lastOrNull { !it.local }?.let { put("msg", it.id) }
            })
            attention.remove(id)
        }
        if (convs.any { it.id in cibles && (it.unread || it.mentions > 0) })
            remplacerConvs(convs.map {
                if (it.id in cibles) it.copy(unread = false, mentions = 0) else it
            })
    }

    fun pret(service: Service) = etat(service) == Etat.PRET
    fun etat(service: Service) = etats[service] ?: Etat.DEMARRAGE
    fun archiver(id: String, archiver: Boolean) {
        // Services without native archiving keep the flag in Marques. Nothing is sent to the
        // bridge.
        if (Service.de(id).archiveNatif.not()) { Marques.archiver(id, archiver); return }
        commande(JSONObject().put("cmd", "archive").put("conv", id).put("archived", archiver))
        // The copy to move comes from the list it is leaving, with the other list as a fallback.
        val garde = if (archiver) convs.firstOrNull { it.id == id } ?: archives.firstOrNull { it.id == id }
            else archives.firstOrNull { it.id == id } ?: convs.firstOrNull { it.id == id }
        val c = garde ?: return
        val vivante = convs.filter { it.id != id }
        val rangee = archives.filter { it.id != id }
        if (archiver) { remplacerConvs(vivante); remplacerArchives(rangee + c.copy(archived = true)) }
        else { remplacerArchives(rangee); remplacerConvs(vivante + c.copy(archived = false)) }
    }

    // ───── Nouvelle conversation : recherche de contacts ─────

    val resultatsMeta = mutableStateListOf<Pair<String, String>>() // id -> nom d'affichage
    val numerosContacts = mutableStateMapOf<String, String>()      // Google : id -> numéro
    private var requeteContacts = ""

    fun chercherContacts(texte: String, montre: Set<Service>? = null) {
        val requete = texte.trim()
        // Même requête, même jeu de services : on ne relance pas.
        if (requete == requeteContacts && montre == servicesContacts) return
        requeteContacts = requete; servicesContacts = montre
        resultatsMeta.clear()
        numerosContacts.clear()
        // Fewer than two characters clears the results without sending a search.
        if (requete.length < 2) return
        val numero = estNumero(requete)
        services.forEach { service ->
            if (!pret(service) || (!service.cherchePersonnes && service != Service.GOOGLE) || (montre != null && service !in montre) || (numero && !service.chercheNumeros)) return@forEach
            commande(service, JSONObject().put("cmd", "search").put("text", requete))
        }
    }

    private fun recevoirRecherche(v: JSONObject, service: Service) {
        val arr = v.optJSONArray("items"); val requete = chaine(v, "query")
        Log.d("dalrilio", "search ${service.court} : requête ${requete.length} car., ${arr?.length() ?: 0} résultat(s)" + if (requete != requeteContacts) " (périmée)" else "")
        // Results for any text other than the latest query are ignored.
        if (requete != requeteContacts) return                 // réponse d'une vieille requête
        val recus = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            val item = arr!!.optJSONObject(i) ?: return@mapNotNull null
            val id = chaine(item, "id"); val nom = chaine(item, "name")
            if (id.isEmpty() || nom.isEmpty()) return@mapNotNull null
            // A Google contact without a number falls back to its id.
            if (service == Service.GOOGLE) numerosContacts[id] = chaine(item, "number").ifEmpty { id }
            id to nom
        }
        // Each service's answer replaces only its own earlier results.
        resultatsMeta.removeAll { Service.de(it.first) == service }
        resultatsMeta.addAll(recus.distinctBy { it.first })
    }

    fun nouvelleConversation(service: Service, numero: String) {
        // The bridge expects the number without the service prefix.
        commande(service, JSONObject().put("cmd", "new").put("number", numero.removePrefix(service.prefixe)))
    }

    // ───── Conversations ─────

    fun supprimer(id: String) {
        commande(JSONObject().put("cmd", "delete").put("conv", id))
        remplacerConvs(convs.filter { it.id != id })
        remplacerArchives(archives.filter { it.id != id })
        messages.remove(id)
        CacheConvs.noterFil(id)
        Marques.oublier(id)
    }

    // ───── Envoi ─────

    private var envoiSeq = 0

    fun envoyer(conv: String, texte: String, emojiRapide: Boolean = false): String? {
        val txt = texte.trim()
        if (txt.isEmpty()) return null
        // Le compteur distingue les envois d'une même milliseconde.
        val maintenant = System.currentTimeMillis()
        // Example: two sends in the same millisecond get ids ending in _4 and _5. The id doubles
        // as the message id and the tmpId until the bridge confirms.
        val tmpId = "dalrilio_${maintenant}_${++envoiSeq}"
        val provisoire = Msg(tmpId, conv, txt, "", true, "", maintenant, "ENVOI", "", tmpId, emptyList(), emptyList())
        messages[conv] = messages[conv].orEmpty() + provisoire
        Sons.envoi(conv, emojiRapide)
        val trame = JSONObject().put("cmd", "send").put("conv", conv).put("text", txt).put("tmp_id", tmpId)
        // The exact frame is kept so reessayer can resend it. recevoirMessage drops it once a
        // message with this tmpId arrives.
        envois[tmpId] = trame.toString()
        commande(trame)
        return tmpId
    }

    // Envoi d'un fichier local : message provisoire portant la pièce, puis
    // trame send_media au pont. Pour une image, seules les dimensions se lisent.
    fun envoyerFichier(conv: String, fichier: File, mime: String, nom: String, texte: String, vignette: String?): String {
        val maintenant = System.currentTimeMillis()
        val tmpId = "dalrilio_${maintenant}_${++envoiSeq}"
        // The local: prefix marks a piece that is already on the device. ouvrirPiece never asks to
        // download those.
        val chemin = "local:${fichier.path}"
        medias[chemin] = fichier.path
        if (vignette != null) vignettes[chemin] = vignette
        // Only the header is read. outWidth and outHeight are -1 when decoding fails, and
        // coerceAtLeast turns that into 0.
        val (largeur, hauteur) = if (mime.startsWith("image/"))
            BitmapFactory.Options().apply { inJustDecodeBounds = true }
                .also { BitmapFactory.decodeFile(fichier.path, it) }
                .let { it.outWidth.toLong().coerceAtLeast(0L) to it.outHeight.toLong().coerceAtLeast(0L) }
            else 0L to 0L
        val piece = Piece(chemin, "", mime, nom, fichier.length(), largeur, hauteur)
        val provisoire = Msg(tmpId, conv, texte, "", true, "", maintenant, "ENVOI", "", tmpId, listOf(piece), emptyList())
        messages[conv] = messages[conv].orEmpty() + provisoire
        Sons.envoi(conv, false)
        val envoi = JSONObject().put("cmd", "send_media").put("conv", conv)
            .put("path", fichier.path).put("tmp_id", tmpId).put("mime", mime)
            .apply { if (texte.isNotEmpty()) put("text", texte) }
        envois[tmpId] = envoi.toString()
        commande(envoi)
        return tmpId
    }

    // Une trame gardée peut être renvoyée telle quelle.
    fun peutReessayer(tmp: String) = tmp in envois

    fun reessayer(conv: String, tmp: String) {
        // Only a kept frame can be resent. The placeholder goes back to sending first.
        val trame = envois[tmp] ?: return
        messages[conv] = messages[conv].orEmpty()
            .map { if (it.tmpId == tmp) it.copy(status = "ENVOI") else it }
        commande(JSONObject(trame))
    }

    // Réaction optimiste : visible tout de suite, annulée si le pont signale une erreur.
    fun reagir(conv: String, msg: String, emoji: String) {
        val original = messages[conv]?.firstOrNull { it.id == msg }
        // Returns when the message is absent (null) or still local. Only confirmed messages can
        // take a reaction.
        if (original?.local != false) return              // absent ou local
        // Sending the emoji already placed by me sends an empty emoji, which removes it.
        val nouvelle = if (original.reactions.firstOrNull { it.fromMe }?.emoji == emoji) "" // retoucher = annuler
        else emoji
        // Only the first state before a pending reaction is kept, so several quick taps all revert
        // to the reactions as they were before the first one.
        if (msg !in reactionsAvant) reactionsAvant[msg] = conv to original.reactions
        // My previous reaction is replaced, not stacked. Other people's reactions are kept as they
        // are.
        val mises = original.reactions.filter { !it.fromMe }
            .plus(if (nouvelle.isEmpty()) emptyList() else listOf(Reaction(nouvelle, "", true)))
        messages[conv] = messages[conv].orEmpty().map { if (it.id == msg) it.copy(reactions = mises) else it }
        commande(JSONObject().put("cmd", "react").put("conv", conv).put("id", msg).put("emoji", nouvelle))
    }

    // Le pont dit que ça n'a pas pris : les réactions optimistes reviennent à leur état d'avant.
    private fun annulerReactions() {
        // The bridge error does not say which reaction failed, so every pending one reverts.
        reactionsAvant.forEach { (msg, avant) ->
            val (conv, anciennes) = avant
            messages[conv]?.let { liste ->
                messages[conv] = liste.map {
                    if (it.id == msg) it.copy(reactions = anciennes) else it
                }
            }
            // Le cache suit, pour qu'une réaction refusée ne revienne pas au prochain chargement.
            CacheConvs.noterFil(conv)
        }
        reactionsAvant.clear()
    }

    // ───── Pièces jointes ─────

    // Pièces dont l'ouverture attend le téléchargement, pour retrouver leur type et leur nom.
    private val piecesOuvertes = HashMap<String, Piece>()

    // Demande le téléchargement d'une pièce. `original` : version intégrale.
    fun telecharger(p: Piece, original: Boolean = false) {
        // aDemanderMedia decides from the current cache, pending and failed state whether a
        // request goes out.
        if (!aDemanderMedia(p.mediaId, p.mediaId in medias, p.mediaId in demandes, p.mediaId in echecs)) return
        demandes.add(p.mediaId)
        telechargements[p.mediaId] = true
        commande(JSONObject().put("cmd", "download").put("media_id", p.mediaId)
            .put("key", p.key).put("mime", p.mime)
            .apply { if (original) put("full", true) })
    }

    // Ouvre une pièce depuis le cache si le fichier existe, sinon après téléchargement.
    fun ouvrirPiece(p: Piece) {
        if (p.mediaId.isEmpty()) return
        // A cached path whose file is gone is forgotten, and the piece is downloaded again.
        medias[p.mediaId]?.let { chemin ->
            if (File(chemin).isFile) { Fichiers.ouvrir(appli, chemin, p.mime, p.name); return }
            medias.remove(p.mediaId)                       // cache cassé, on refait
        }
        // Un fichier local disparu ne se retélécharge pas.
        if (p.mediaId.startsWith("local:")) { echecs[p.mediaId] = true; return }
        echecs.remove(p.mediaId)
        // The piece is kept so that, when the media event arrives, ouvrirFichier can open it with
        // its mime type and name.
        ouvrirApres.add(p.mediaId)
        piecesOuvertes[p.mediaId] = p
        telecharger(p, original = true)
    }

    private fun ouvrirFichier(id: String, chemin: String) {
        // With no kept piece, the file opens with an empty mime type and name.
        val p = piecesOuvertes.remove(id)
        Fichiers.ouvrir(appli, chemin, p?.mime ?: "", p?.name ?: "")
    }
}
