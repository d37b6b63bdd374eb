package ca.dalrilio.android

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Un lien vers un serveur central Dalrilio, partagé par tous les services qu'il héberge.
 *
 * Deux traductions :
 *   - serveur → robot : les chemins absolus (pièces jointes, photos) se téléchargent d'abord
 *     dans le cache distant et les trames pointent ce fichier local ;
 *   - robot → serveur : un send_media dont le chemin est local se téléverse d'abord, puis la
 *     commande porte le chemin distant.
 */
class ConnexionServeur(
    private val config: ConfigServeur,
    /** Cache des fichiers reçus du serveur. */
    private val cache: File,
    private val surServices: (List<String>) -> Unit = {},
    private val surMarques: (JSONObject?) -> Unit = {},
) {
    companion object {
        /** Le dossier local d'un serveur distant. */
        fun dossierCache(ctx: Context, adresse: String): File {
            val safe = adresse.trim().map { c ->
                if (c.isLetterOrDigit() || c == '.' || c == '-') c else '_'
            }.joinToString("")
            return File(ctx.filesDir, "distant/$safe").apply { mkdirs() }
        }
    }
    /** Déjà branché une fois : l'état annoncé est « reconnecting ». */
    @Volatile
    private var dejaConnecte = false
    /** Fermé volontairement : la boucle de reconnexion s'arrête. */
    @Volatile
    var ferme = false
        private set
    private var lien: Lien? = null
    /** Abonnés, par service. */
    private val abonnes = ConcurrentHashMap<String, (JSONObject) -> Unit>()

    private fun vers(svc: String, ev: JSONObject) {
        abonnes[svc]?.invoke(ev)
    }

    private fun versTous(ev: JSONObject) {
        executer(traitement) {
            // Each subscriber gets its own copy, parsed again from the text, so one subscriber
            // changing the event does not affect the others.
            for (a in abonnes.values) a(JSONObject(ev.toString()))
        }
    }
    private val verrou = Any()
    private val enAttente = mutableListOf<String>()
    /** Réponses du serveur (fichiers, dépôts, mcp, aperçus) attendues par leur id. */
    private val attentes = ConcurrentHashMap<Long, LinkedBlockingQueue<JSONObject>>()
    private val prochain = AtomicLong(1)
    /** 0 tant que branché ; sinon depuis quand le réseau est coupé. */
    @Volatile
    var coupeDepuis: Long = System.currentTimeMillis()
        private set
    @Volatile
    var services: List<String> = emptyList()
        private set

    /** Fichiers déjà reçus : chemin distant → (fichier local, moment de la réception). */
    private val vus = ConcurrentHashMap<String, Pair<File, Long>>()
    /** Photos perso : chemin distant → chemin local. */
    private val photos = ConcurrentHashMap<String, String>()

    /** Le cache d'une photo perso connue du serveur, si le fichier est encore là. */
    fun photoLocale(distant: String): String? {
        // The remembered mapping wins. Otherwise the name telecharger would have written under is
        // tried.
        photos[distant]?.let { if (File(it).isFile) return it }
        return File(cache, nomLocal(distant)).takeIf { it.isFile }?.path
    }

    /** Téléverse une photo perso et mémorise son pointeur : chemin distant à mettre aux contacts. */
    fun televerserPhoto(local: File): String =
        televerser(local, "contact").also { photos[it] = local.path }
    private val ecrivain = Executors.newSingleThreadExecutor { Thread(it, "serveur-ecriture") }
    private val traitement = Executors.newSingleThreadExecutor { Thread(it, "serveur-evenements") }
    private val traitementMedias = Executors.newSingleThreadExecutor { Thread(it, "serveur-medias") }

    init {
        // The thread starts only after every property above has been initialised, because
        // initializers run in declaration order. The executors and maps that boucle uses therefore
        // already exist.
        Thread({ boucle() }, "serveur-connexion").start()
    }

    private fun executer(ex: ExecutorService, r: () -> Unit) {
        try {
            // After fermer the executors reject new tasks. Those tasks are dropped silently.
            ex.execute(r)
        } catch (e: RejectedExecutionException) {
            // Fermé : la tâche n'a plus personne à qui parler.
        }
    }

    private fun lienCourant(): Lien? = synchronized(verrou) { lien }

    fun abonner(svc: String, surNouvelle: (JSONObject) -> Unit) {
        val l = lienCourant()
        abonnes[svc] = surNouvelle
        // With no link, the service gets a state event instead of a replay request.
        if (l == null) {
            // Pas encore branché : le service reçoit l'état de la connexion.
            val etat = if (dejaConnecte) "reconnecting" else "connecting"
            executer(traitement) { surNouvelle(JSONObject().put("ev", "state").put("state", etat)) }
            return
        }
        // Ce service arrive : le serveur lui rejoue ce qu'il a retenu.
        envoyerLigne(JSONObject().put("rejouer", svc).toString())
    }

    fun desabonner(svc: String) {
        abonnes.remove(svc)
        // The last unsubscribe shuts the whole connection down. It cannot be reopened, because
        // ferme stays true and the executors are shut down.
        if (abonnes.isEmpty()) fermer()
    }

    fun fermer() {
        ferme = true
        lienCourant()?.fermer()
        ecrivain.shutdown()
        traitement.shutdown()
        traitementMedias.shutdown()
    }

    private fun envoyerLigne(ligne: String) {
        executer(ecrivain) {
            val l = synchronized(verrou) {
                if (lien == null) {
                    // Hors ligne : on garde les commandes pour la prochaine connexion (bornées).
                    if (enAttente.size >= 500) enAttente.removeAt(0)
                    enAttente.add(ligne)
                }
                lien
            } ?: return@executer
            try {
                l.ecrire(ligne)
            } catch (e: Exception) {
                // Closing the link ends the read loop. The failed line goes back to the pending
                // list and is resent after the next connection.
                l.fermer()
                synchronized(verrou) { enAttente.add(ligne) }
            }
        }
    }

    /** Envoie une trame de marques ; false si le lien est coupé. */
    fun envoyerMarques(trame: JSONObject): Boolean {
        // Unlike commands, marks are never queued while offline. The caller gets false instead.
        val l = lienCourant() ?: return false
        val ligne = trame.toString()
        executer(ecrivain) {
            try {
                l.ecrire(ligne)
            } catch (e: Exception) {
                l.fermer()
            }
        }
        return true
    }

    fun envoyer(svc: String, commande: JSONObject) {
        // quit is never forwarded to the server.
        if (chaine(commande, "cmd") == "quit") return
        if (chaine(commande, "cmd") == "send_media" && chaine(commande, "path").isEmpty()) {
            // Sans fichier local : la commande part telle quelle.
            envoyerLigne(JSONObject().put("svc", svc).put("cmd", commande).toString())
            return
        }
        if (chaine(commande, "cmd") == "send_media") {
            // Téléversement en arrière-plan : l'acheminement prend le temps qu'il prend.
            val serveur = JSONObject(commande.toString())
            // This runs on its own thread, not the writer, because televerser blocks for up to 120
            // s while it waits for the confirmation.
            Thread({
                try {
                    val distant = televerser(File(chaine(serveur, "path")))
                    serveur.put("path", distant)
                    envoyerLigne(JSONObject().put("svc", svc).put("cmd", serveur).toString())
                } catch (e: Exception) {
                    Log.w("dalrilio-serveur", "téléversement : ${e.message}")
                    // L'échec remonte au service comme un résultat d'envoi raté.
                    executer(traitement) {
                        // The service first gets the error text, then a failed "sent" event
                        // carrying the command's conv and tmp_id.
                        vers(svc, JSONObject().put("ev", "error").put("where", "send").put("text", e.message ?: "?"))
                        vers(
                            svc,
                            JSONObject().put("ev", "sent").put("conv", serveur.opt("conv"))
                                .put("tmp_id", serveur.opt("tmp_id")).put("ok", false),
                        )
                    }
                }
            }, "serveur-televersement").start()
            return
        }
        envoyerLigne(JSONObject().put("svc", svc).put("cmd", commande).toString())
    }

    private fun connecter(): Lien {
        val ouverture = ouvrir(config.adresse, config.empreinte)
        return try {
            // The auth line is the first thing sent, and its reply must be read before any other
            // traffic.
            ouverture.lien.ecrire(JSONObject().put("auth", JSONObject().put("jeton", config.jeton)).toString())
            val rep = ouverture.lien.lire()
            erreurDe(rep)?.let {
                // Authentification refusée : un mauvais jeton ne se corrige pas seul.
                throw ErreurLien(t(it), refus = true)
            }
            if (chaine(rep, "auth") != "ok") throw ErreurLien(t("réponse inattendue du serveur"))
            services = chaines(rep.optJSONArray("services"))
            // Branché : un lien sans la moindre trame pendant 90 s est tenu pour coupé.
            ouverture.lien.delai(SILENCE_MAX_MS)
            ouverture.lien
        } catch (e: ErreurLien) {
            // The link is closed on every failure. An ErreurLien is rethrown unchanged to keep its
            // refus or empreinte flag. Any other exception is wrapped without those flags.
            ouverture.lien.fermer()
            throw e
        } catch (e: Exception) {
            ouverture.lien.fermer()
            throw ErreurLien("${t("serveur injoignable")} : ${e.message ?: e}")
        }
    }

    private fun boucle() {
        var derniere = ""
        var annonce = false
        var delai = 1000L
        while (!ferme) {
            val l = try {
                connecter()
            } catch (e: ErreurLien) {
                val msg = e.message ?: ""
                // A repeated message is logged only once per run of failures.
                if (msg != derniere) {
                    Log.w("dalrilio-serveur", "serveur ${config.adresse} : $msg")
                    // Empreinte changée, jeton refusé : une ligne dans les tiroirs du serveur.
                    if (e.empreinte || e.refus) {
                        versTous(
                            JSONObject().put("ev", "error").put("where", "serveur").put("text", msg),
                        )
                    }
                    derniere = msg
                }
                // The state event is broadcast once per disconnected period, not on every retry.
                if (!annonce) {
                    versTous(
                        JSONObject().put(
                            "ev", "state",
                        ).put("state", if (dejaConnecte) "reconnecting" else "connecting"),
                    )
                    annonce = true
                }
                // Panne certaine → pause longue ; réseau sans doute revenant → reprise vive.
                if (e.empreinte || e.refus) delai = 60_000
                dormir(delai)
                if (delai < 30_000) delai = minOf(delai shl 1, 30_000)
                continue
            }
            // If fermer ran while connecting, the new link is dropped.
            if (ferme) {
                l.fermer()
                break
            }
            Log.i("dalrilio-serveur", "branché au serveur ${config.adresse}")
            dejaConnecte = true
            // Branché : le lien devient courant, les commandes en attente sont reprises.
            val aEnvoyer = synchronized(verrou) {
                lien = l
                coupeDepuis = 0L
                val restant = ArrayList(enAttente)
                enAttente.clear()
                restant
            }
            // surServices runs on the connection thread, not on the event thread.
            surServices(services)
            // Service absent du serveur : la carte qui s'y abonnerait n'entendrait jamais rien.
            for (svc in abonnes.keys) {
                if (svc !in services) {
                    executer(traitement) {
                        vers(
                            svc,
                            JSONObject().put("ev", "error").put("where", "serveur")
                                .put("text", t("le serveur n'offre pas") + " $svc"),
                        )
                    }
                }
            }
            // Les commandes restées en attente partent après l'annonce des services.
            for (ligne in aEnvoyer) envoyerLigne(ligne)
            try {
                // Un serveur muet plus de 90 s est coupé (lecture bloquante bornée).
                while (!ferme) {
                    // A null line means the stream ended.
                    val ligne = l.ligne() ?: break
                    if (ligne.isBlank()) continue
                    trame(ligne, l)
                }
            } catch (e: Exception) {
                // coupure : on retentera
            }
            // The link is cleared first, so new requests fail at once instead of waiting on a dead
            // link.
            synchronized(verrou) { lien = null }
            coupeDepuis = System.currentTimeMillis()
            l.fermer()
            // Les réponses attendues ne viendront pas d'un lien coupé.
            val coupure = JSONObject().put("erreur", t("connexion perdue")).put("fin", true)
            // Every waiter is woken with an error marked "fin". telecharger and televerser throw
            // on it, and commandeMcp throws because it has no port.
            for (q in attentes.values) q.offer(coupure)
            attentes.clear()
            // null tells the marks listener that no marks are available any more.
            executer(traitement) { surMarques(null) }
            if (ferme) break
            Log.w("dalrilio-serveur", "serveur ${config.adresse} : connexion perdue")
            // Annonce la reconnexion, puis une courte pause avant de retenter.
            versTous(JSONObject().put("ev", "state").put("state", "reconnecting"))
            annonce = true
            // After a drop, the first retry comes after 1 s. Failures then continue at 2, 4, 8 s
            // and so on.
            dormir(1000)
            delai = 2000
            // The last message is reset, so the first error after a drop is logged again.
            derniere = ""
        }
    }

    /**
     * Sommeil interrompu dès la fermeture, vérifiée toutes les 200 ms : la boucle peut
     * s'endormir jusqu'à une minute entre deux reconnexions.
     */
    private fun dormir(ms: Long) {
        val fin = System.currentTimeMillis() + ms
        while (!ferme && System.currentTimeMillis() < fin) Thread.sleep(200)
    }

    private fun trame(ligne: String, l: Lien) {
        val obj = try {
            JSONObject(ligne)
        } catch (e: Exception) {
            Log.w("dalrilio-serveur", "trame illisible du serveur")
            return
        }
        if (obj.has("svc")) {
            val svc = chaine(obj, "svc")
            val ev = obj.optJSONObject("ev") ?: return
            // Media events are handled on their own thread, so a long download does not hold up
            // other events. Order between media and other events of a service is therefore not
            // kept.
            if (estMedia(ev)) {
                // Téléchargement hors traitement : d'autres trames passent pendant ce temps.
                executer(traitementMedias) {
                    // This is checked again when the task runs, because the service may have
                    // unsubscribed in the meantime.
                    if (abonnes.containsKey(svc)) {
                        reecrireMedia(ev)
                        vers(svc, ev)
                    }
                }
            } else {
                executer(traitement) {
                    if (abonnes.containsKey(svc)) {
                        reecrire(ev)
                        vers(svc, ev)
                    }
                }
            }
        } else if (obj.has("marques")) {
            val marques = obj.optJSONObject("marques") ?: return
            executer(traitement) {
                // Les photos des contacts sont côté serveur : une photo inconnue se télécharge
                // ici, avant de transmettre les marques.
                marques.optJSONObject("contacts_perso")?.let { contacts ->
                    for (cle in contacts.keys()) {
                        val contact = contacts.optJSONObject(cle) ?: continue
                        val p = chaine(contact, "photo")
                        // Only absolute paths not already cached are fetched. A failed download
                        // leaves the mapping unchanged.
                        if (p.startsWith("/") && photoLocale(p) == null) {
                            telecharger(p)?.let { photos[p] = it.path }
                        }
                    }
                }
                surMarques(marques)
            }
        } else if (obj.has("ping")) {
            val pong = obj.get("ping")
            // The pong echoes the ping value through the writer thread, so it never interleaves
            // with another line.
            executer(ecrivain) {
                try {
                    l.ecrire(JSONObject().put("pong", pong).toString())
                } catch (e: Exception) {
                    l.fermer()
                }
            }
        } else if (obj.has("fichier") || obj.has("depose") || obj.has("mcp") || obj.has("apercu")) {
            // Réponse à un get / put / commande mcp / apercu : remise directement à qui l'attend.
            val rep = obj.optJSONObject("fichier")
                ?: obj.optJSONObject("depose")
                ?: obj.optJSONObject("mcp")
                ?: obj.optJSONObject("apercu") ?: return
            // A reply without an id looks up -1. Ids start at 1, so that reply, like one for an
            // expired id, is dropped.
            attentes[rep.optLong("id", -1)]?.offer(rep)
        }
    }

    /** Un média venu du serveur : son chemin doit se réécrire en fichier local. */
    private fun estMedia(ev: JSONObject): Boolean =
        ev.optString("ev") == "media" && ev.optString("path").startsWith("/")

    /**
     * Réécrit un chemin serveur du média en fichier local. Une erreur n'envoie jamais le
     * chemin serveur (invisible sur ce poste) : la trame part sans chemin et avec « error ».
     */
    private fun reecrireMedia(ev: JSONObject) {
        val distant = ev.optString("path")
        val local = telecharger(distant)
        if (local != null) ev.put("path", local.path)
        else {
            ev.remove("path")
            ev.put("error", "fichier du serveur non reçu")
        }
    }

    /** Réécrit, en place, les chemins absolus (valeur commençant par "/") des clés de chemin d'une trame. */
    private fun reecrire(x: Any?) {
        when (x) {
            is JSONObject -> {
                // The keys are copied first because put changes the object during the loop.
                for (k in x.keys().asSequence().toList()) {
                    val v = x.opt(k)
                    // Only keys in CLES_CHEMINS are rewritten. If the download fails, the server
                    // path stays in place, unlike with media.
                    if (v is String && v.startsWith("/") && k in CLES_CHEMINS) {
                        telecharger(v)?.let { x.put(k, it.path) }
                    } else reecrire(v)
                }
            }
            is JSONArray -> for (i in 0 until x.length()) reecrire(x.opt(i))
        }
    }

    /** Réserve un id et la file où arrivera la réponse du serveur : fichier, dépôt, mcp ou aperçu. */
    private fun attendre(): Pair<Long, LinkedBlockingQueue<JSONObject>> {
        // Ids start at 1 and are never reused within this connection object.
        val id = prochain.getAndIncrement()
        val q = LinkedBlockingQueue<JSONObject>()
        attentes[id] = q
        return id to q
    }

    /** Commande MCP transmise au serveur : la commande porte un id, l'état revient avec. */
    fun commandeMcp(action: String, envoi: Boolean? = null): EtatMcp {
        val l = lienCourant() ?: throw IOException(t("Pas de connexion au serveur Dalrilio."))
        val (id, q) = attendre()
        try {
            val cmd = JSONObject().put("id", id).put("action", action)
            if (envoi != null) cmd.put("envoi", envoi)
            val ligne = JSONObject().put("mcp", cmd).toString()
            executer(ecrivain) {
                try { l.ecrire(ligne) }
                catch (e: Exception) { l.fermer() }
            }
            val rep = q.poll(10, TimeUnit.SECONDS)
                // Pas de réponse, ou une réponse sans port : le serveur ne parle pas encore MCP.
                ?: throw IOException(t("Le serveur Dalrilio ne répond pas. S'il est d'une version sans connexion MCP, mettez-le à jour."))
            if (!rep.has("port")) throw IOException(t("Le serveur Dalrilio ne répond pas. S'il est d'une version sans connexion MCP, mettez-le à jour."))
            return EtatMcp.lire(rep)
        } finally {
            // The queue is removed whether the call was answered, timed out or failed.
            attentes.remove(id)
        }
    }

    /**
     * L'image est un chemin côté serveur : la réécriture de trames ne la touche pas,
     * on la remplace ici par le fichier local.
     */
    fun apercu(url: String): JSONObject? {
        val l = lienCourant() ?: throw IOException("pas de connexion")
        val (id, q) = attendre()
        try {
            val ligne = JSONObject().put("apercu", JSONObject().put("id", id).put("url", url)).toString()
            executer(ecrivain) {
                try { l.ecrire(ligne) }
                catch (e: Exception) { l.fermer() }
            }
            val rep = q.poll(12, TimeUnit.SECONDS) ?: throw IOException("pas de réponse")
            if (rep.has("erreur")) return null
            val distant = chaine(rep, "image")
            // A failed download leaves an empty image path. A non-absolute image is removed.
            if (distant.startsWith("/")) rep.put("image", telecharger(distant)?.path ?: "")
            else rep.remove("image")
            return rep
        } finally {
            attentes.remove(id)
        }
    }

    /** Télécharge un fichier du serveur s'il n'est pas déjà en cache ; null en cas d'échec. */
    private fun telecharger(distant: String): File? {
        // memo : un fichier reçu il y a moins de dix minutes n'est pas redemandé.
        vus[distant]?.let { (f, t) ->
            if (System.currentTimeMillis() - t < 600_000 && f.isFile) return f
        }
        val nom = nomLocal(distant)
        val local = File(cache, nom)
        val l = lienCourant() ?: return null
        val (id, q) = attendre()
        // Data goes to a hidden ".part" file that is renamed only when complete, so the local name
        // never holds half a file.
        val partiel = File(cache, ".$nom.part")
        var out: FileOutputStream? = null
        return try {
            // sync : le serveur coupe court si la copie locale est encore à jour (inchange).
            val sha = if (local.isFile) sha256Fichier(local) else ""
            l.ecrire(JSONObject().put("get", JSONObject().put("id", id).put("chemin", distant).put("sha256", sha)).toString())
            cache.mkdirs()
            var inchange = false
            while (true) {
                // The 120 s limit applies to each chunk, not to the whole file.
                val rep = q.poll(120, TimeUnit.SECONDS) ?: throw IOException("délai dépassé")
                chaine(rep, "erreur").let { if (it.isNotEmpty()) throw IOException(it) }
                // When the file is unchanged, the local copy is kept and no partial file is
                // created.
                if (rep.optBoolean("inchange")) {
                    inchange = true
                    break
                }
                // The output file is opened on the first data chunk only.
                val o = out ?: FileOutputStream(partiel).also { out = it }
                val data = chaine(rep, "donnees")
                if (data.isNotEmpty()) o.write(Base64.decode(data, Base64.DEFAULT))
                if (rep.optBoolean("fin")) break
            }
            if (!inchange) {
                out?.close(); out = null
                if (!partiel.renameTo(local)) throw IOException("renommage")
            }
            vus[distant] = local to System.currentTimeMillis()
            local
        } catch (e: Exception) {
            Log.w("dalrilio-serveur", "fichier du serveur non reçu : ${e.message}")
            // Only the partial file is deleted. An earlier local copy is left as it was.
            partiel.delete()
            null
        } finally {
            try { out?.close() } catch (e: Exception) {}
            attentes.remove(id)
        }
    }

    /** Téléverse un fichier sur le serveur ; renvoie son chemin côté serveur. */
    private fun televerser(local: File, garder: String? = null): String {
        val taille = local.length()
        val l = lienCourant() ?: throw IOException(t("serveur injoignable"))
        val (id, q) = attendre()
        try {
            FileInputStream(local).use { fs ->
                val buf = ByteArray(256 * 1024)
                var lus = 0L
                var premier = true
                // Envoi par morceaux : le nom part avec le premier.
                while (true) {
                    var n = 0
                    // The buffer is filled completely, so only the last chunk can be short.
                    while (n < buf.size) {
                        val lu = fs.read(buf, n, buf.size - n)
                        if (lu < 0) break
                        n += lu
                    }
                    lus += n
                    // A 600 KiB file goes as 256 + 256 + 88 KiB. A 512 KiB file ends on its second
                    // chunk with no empty third one. An empty file sends one empty chunk marked
                    // "fin".
                    val fin = n < buf.size || lus >= taille
                    val put = JSONObject().put("id", id)
                        .put("donnees", Base64.encodeToString(buf, 0, n, Base64.NO_WRAP))
                        .put("fin", fin)
                    if (premier) {
                        put.put("nom", local.name)
                        garder?.let { put.put("garder", it) }
                    }
                    l.ecrire(JSONObject().put("put", put).toString())
                    // Un envoi refusé d'emblée annule le reste de l'envoi : on remonte l'erreur
                    // au lieu d'attendre une confirmation qui ne viendra jamais.
                    q.peek()?.let { d -> chaine(d, "erreur").let { if (it.isNotEmpty()) throw IOException(it) } }
                    if (fin) break
                    premier = false
                }
            }
            val rep = q.poll(120, TimeUnit.SECONDS) ?: throw IOException(t("le serveur n'a pas confirmé le dépôt"))
            chaine(rep, "erreur").let { if (it.isNotEmpty()) throw IOException(it) }
            // A reply with an empty path counts as a failure.
            return chaine(rep, "chemin").also { if (it.isEmpty()) throw IOException("dépôt sans chemin") }
        } finally {
            attentes.remove(id)
        }
    }
}
