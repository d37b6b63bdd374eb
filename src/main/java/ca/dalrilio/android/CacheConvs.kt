package ca.dalrilio.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cache disque des conversations.
 *
 * — Un fichier par service ([Listes]) : conversations, archives, avatars et
 *   mosaïques.
 * — Un fichier par conversation ([Fil]) : les derniers messages et les
 *   médias qu'ils citent.
 *
 * Lectures et écritures passent par un seul thread. Les effacements
 * incrémentent une époque (globale ou par service) : une lecture ou une
 * écriture lancée avant l'effacement est alors ignorée.
 */
object CacheConvs {

    /** Étiquette des journaux. */
    private const val ETIQUETTE = "dalrilio"

    /**
     * Ce qui peut se dessiner tout de suite :
     * (convs, archives, avatars, mosaïques).
     */
    class Listes(
        val convs: List<Conv>,
        val archives: List<Conv>,
        val avatars: Map<String, String>,
        val mosaiques: Map<String, List<MembreMosaique>> = emptyMap(),
    )

    /** L'historique gardé d'une conversation. */
    class Fil(
        val conv: String,
        val messages: List<Msg>,
        val plus: Boolean,
        val medias: Map<String, String>,
    )

    private val princ = Handler(Looper.getMainLooper())
    private val ecrivain = Executors.newSingleThreadExecutor { r ->
        Thread(r, "cache-convs").apply { isDaemon = true }
    }

    /** Null tant que [initialiser] n'a pas été appelé. */
    private var dossier: File? = null
    private fun listes() = dossier?.let { File(it, "listes") }
    private fun fils() = dossier?.let { File(it, "fils") }

    /** Les fils ont déjà été lus depuis le disque. */
    private var filsCharges = false
    private var lectureFils = false
    @Volatile
    private var epoque = 0 // incrémentée à chaque effacement complet
    private val epoquesService = IntArray(Service.entries.size)

    /** Fils à (ré)écrire au prochain passage. */
    private val filsSales = HashSet<String>()
    private var listesSales = false
    private var prevu = false

    private fun racine(ctx: Context) = File(ctx.applicationContext.filesDir, "cache-convs")

    fun initialiser(ctx: Context) {
        // Later calls keep the first folder.
        if (dossier == null) dossier = racine(ctx)
    }

    /** Les services qui ont un cache — pour savoir qui charger tout de suite. */
    fun servicesGardes(): List<Service> {
        val dir = listes() ?: return emptyList()
        return Service.entries.filter { File(dir, "${it.cle}.json").isFile }
    }

    /** Les conversations déjà connues, tout de suite, sans toucher au réseau. */
    fun lireListes(service: Service): Listes? {
        val fichier = File(listes() ?: return null, "${service.cle}.json")
        if (!fichier.isFile) return null
        return try {
            val o = JSONObject(fichier.readText())

            val avatars = HashMap<String, String>().also { carte ->
                val a = o.optJSONObject("avatars")
                a?.keys()?.forEach { id ->
                    val chemin = a.chaine(id)
                    // Paths whose file has vanished are dropped, so no stale avatar is drawn.
                    if (chemin.isNotEmpty() && File(chemin).isFile) carte[id] = chemin
                }
            }

            val mosaiques = HashMap<String, List<MembreMosaique>>().also { carte ->
                val m = o.optJSONObject("mosaiques")
                m?.keys()?.forEach { id ->
                    val membres = MembreMosaique.liste(m.optJSONArray(id))
                        .map { membre -> membre.copy(photo = membre.photo?.takeIf { File(it).isFile }) }
                    if (membres.isNotEmpty()) carte[id] = membres
                }
            }

            Listes(
                lireListesConvs(o, service, "convs"),
                lireListesConvs(o, service, "archives"),
                avatars,
                mosaiques,
            )
        } catch (e: Exception) {
            Log.w(ETIQUETTE, "cache des conversations (${service.court}) illisible : ignoré", e)
            null
        }
    }

    private fun lireListesConvs(o: JSONObject, service: Service, cle: String): List<Conv> {
        val tableau = o.optJSONArray(cle) ?: return emptyList()
        // Entries from another service are discarded; for duplicate ids the first one wins.
        return (0 until tableau.length()).mapNotNull { Conv.de(tableau.optJSONObject(it) ?: return@mapNotNull null) }
            .filter { it.id.isNotEmpty() && Service.de(it.id) == service }
            .distinctBy { it.id }
    }

    /**
     * Les historiques qu'on avait lus, pour les services demandés. Lus en
     * tâche de fond et rendus seulement si aucun effacement n'est survenu
     * entre-temps pour leur service.
     */
    fun lireFils(services: Collection<Service>, recu: (List<Fil>) -> Unit) {
        // Threads are read once. Only toutEffacer resets filsCharges.
        if (filsCharges || lectureFils) return
        val dir = fils() ?: return
        lectureFils = true
        val demarrage = epoque
        // Per-service epochs are captured now, on the calling thread, to compare against after the
        // read.
        val epoquesDemandees = services.associateWith { epoquesService[it.ordinal] }
        val prefixeServices = services.map { "${it.cle}-" }
        ecrivain.execute { // sous le même sas que les écritures du cache
            val lus = ArrayList<Fil>()
            dir.listFiles().orEmpty().forEach { fichier ->
                if (!fichier.name.endsWith(".json")) return@forEach
                // The prefix matches nomFil, so only files of the requested services are parsed.
                if (prefixeServices.none { fichier.name.startsWith(it) }) return@forEach
                try {
                    val o = JSONObject(fichier.readText())
                    val conv = o.chaine("conv")
                    val messages = o.optJSONArray("items")?.let { a ->
                        (0 until a.length()).mapNotNull { Msg.de(a.optJSONObject(it) ?: return@mapNotNull null) }
                    }.orEmpty().filter { it.id.isNotEmpty() && !it.local }

                    // Fil vide : rien à montrer.
                    if (conv.isEmpty() || messages.isEmpty()) return@forEach

                    val medias = HashMap<String, String>()
                    o.optJSONObject("medias")?.let { m ->
                        m.keys().forEach { id ->
                            val chemin = m.chaine(id)
                            if (chemin.isNotEmpty() && File(chemin).isFile) medias[id] = chemin
                        }
                    }
                    // A missing plus flag means older messages may still exist.
                    lus.add(Fil(conv, messages, o.optBoolean("plus", true), medias))
                } catch (e: Exception) {
                    Log.w(ETIQUETTE, "un fil du cache est illisible : effacé", e)
                    // An unreadable thread file is deleted rather than retried on every start.
                    fichier.delete()
                }
            }
            princ.post {
                lectureFils = false
                // lectureFils is reset even when the result is dropped. A read that a full wipe
                // overtook leaves filsCharges unset, so the next call reads again.
                if (demarrage != epoque) return@post
                filsCharges = true
                // A thread is delivered only if its service's epoch still matches the snapshot
                // taken at the start, so a per-service wipe during the read hides only that
                // service.
                recu(lus.filter { epoquesDemandees[Service.de(it.conv)] == epoquesService[Service.de(it.conv).ordinal] })
            }
        }
    }

    /** Le dépôt a changé : il faudra réécrire les listes. */
    fun noterListes() {
        if (dossier == null) return
        listesSales = true
        prevoir()
    }

    /** Ce fil a reçu du neuf : il faudra réécrire son fichier. */
    fun noterFil(conv: String) {
        if (dossier == null || conv.isEmpty()) return
        filsSales.add(conv)
        prevoir()
    }

    private fun prevoir() {
        if (prevu) return
        prevu = true
        // Only the first mark schedules a write; later marks within DELAI_MS join it.
        princ.postDelayed(ecriture, DELAI_MS)
    }

    /** Force l'écriture maintenant, si une écriture est prévue. */
    fun ecrireMaintenant() {
        if (prevu) ecrire()
    }

    /** Nom du fichier d'un fil : clé du service et empreinte SHA-1 de la conversation. */
    private fun nomFil(conv: String) =
        "${Service.de(conv).cle}-${
            MessageDigest.getInstance("SHA-1").digest(conv.toByteArray()).joinToString("") { "%02x".format(it) }
        }.json"

    /** Écriture différée, pour regrouper les arrivées rapprochées. */
    private const val DELAI_MS = 2500L

    /** Conversations gardées par service. */
    private const val MAX_CONVS = 200

    /** Messages gardés par fil. */
    private const val MAX_MSGS = 60

    private val ecriture = Runnable { ecrire() }

    /** Sérialise les accès disque de l'écrivain et des effaceurs. */
    private val verrou = Any()

    private fun ecrire() {
        // A forced write cancels the pending one so it does not run twice.
        princ.removeCallbacks(ecriture)
        prevu = false
        val dossierListes = listes() ?: return
        val dossierFils = fils() ?: return

        // — Lu sur le fil principal, servi à l'écrivain.
        var nListes: List<Pair<Service, JSONObject?>> = emptyList()
        if (listesSales) {
            listesSales = false
            // Depot is copied and turned into JSON here; the executor only ever receives finished
            // JSON and file names.
            val convs = Depot.convs.toList()
            val archives = Depot.archives.toList()
            nListes = Depot.services.mapNotNull { service ->
                val cs = convs.filter { it.service == service }.take(MAX_CONVS)
                val as_ = archives.filter { it.service == service }.take(MAX_CONVS)
                if (cs.isEmpty() && as_.isEmpty()) return@mapNotNull Pair(service, null)
                // Parent conversations are stored without the service prefix, so it is added to
                // find their avatars.
                val ids = (cs + as_).map { it.id } + cs.filter { it.parent.isNotEmpty() }.map { service.prefixe + it.parent }
                val avatars = ids.distinct().mapNotNull { Depot.avatars[it]?.let { c -> it to c } }
                val json = JSONObject()
                    .put("convs", JSONArray(cs.map { it.json() }))
                    .put("archives", JSONArray(as_.map { it.json() }))
                    .put("avatars", JSONObject().apply { avatars.forEach { (id, chemin) -> put(id, chemin) } })
                    .put("mosaiques", JSONObject().apply {
                        (cs + as_).filter { it.group }.forEach { c ->
                            Depot.mosaiques[c.id]?.let { membres -> put(c.id, JSONArray(membres.map { it.json() })) }
                        }
                    })
                Pair(service, json)
            }
        }

        // — Chaque fil marqué sale devient soit un fichier à réécrire,
        // soit un fichier à effacer.
        val gardees = convsGardees()
        val nFils = ArrayList<Pair<String, JSONObject?>>() // nom → null = à effacer
        filsSales.forEach { conv ->
            val messages = Depot.messages[conv].orEmpty().filter { !it.local }.takeLast(MAX_MSGS)
            // gardees is null until the threads are read from disk. Nothing is pruned before then,
            // so files of conversations not yet in Depot survive.
            if (messages.isEmpty() || gardees != null && conv !in gardees) {
                nFils += nomFil(conv) to null
                return@forEach
            }
            val medias = JSONObject()
            messages.flatMap { it.attachments }.forEach { p ->
                Depot.medias[p.mediaId]?.takeIf { !p.mediaId.startsWith("local:") }
                    ?.let { medias.put(p.mediaId, it) }
            }
            // « Plus anciens » : vrai sauf si le dépôt sait qu'il n'y en a
            // plus, et qu'on a gardé tous ses messages.
            val plus = Depot.plusAnciens[conv] != false ||
                Depot.messages[conv].orEmpty().count { !it.local } > messages.size
            nFils += nomFil(conv) to JSONObject()
                .put("conv", conv)
                .put("plus", plus)
                .put("medias", medias)
                .put("items", JSONArray(messages.map { it.json() }))
        }
        val dAccueil = epoque
        // Cleared only after every dirty thread has been turned into JSON or a deletion.
        filsSales.clear()
        // Only conversations present in Depot.messages can be pruned this way. Files of unknown
        // conversations are left alone.
        val aEffacer = if (gardees == null) emptyList() else Depot.messages.keys.filter { it !in gardees }.map(::nomFil)
        ecrivain.execute {
            synchronized(verrou) { // protège l'effacement concurrent par l'effaceur
                // The global epoch is compared under the lock that toutEffacer takes to bump it,
                // so a write queued before a full wipe never recreates the files that wipe
                // removed.
                if (dAccueil != epoque) return@execute // un effacement a tout remis à zéro entre-temps
                try {
                    dossierListes.mkdirs()
                    dossierFils.mkdirs()
                    nListes.forEach { (service, json) ->
                        val f = File(dossierListes, "${service.cle}.json")
                        if (json == null) f.delete()
                        else ecrireFichier(f, json.toString())
                    }
                    nFils.forEach { (nom, json) ->
                        val f = File(dossierFils, nom)
                        if (json == null) f.delete()
                        else ecrireFichier(f, json.toString())
                    }
                    aEffacer.forEach { File(dossierFils, it).delete() }
                } catch (e: Exception) {
                    Log.w(ETIQUETTE, "cache des conversations : écriture impossible", e)
                }
            }
        }
    }

    /** Les conversations gardées : les [MAX_CONVS] plus récentes de chaque service. */
    private fun convsGardees(): Set<String>? {
        if (!filsCharges) return null
        // A conversation with only local messages yields no entry here, so it is not kept, and its
        // file is deleted once it is marked dirty.
        val recentes = Depot.messages.mapNotNull { (conv, messages) ->
            messages.lastOrNull { !it.local }?.let { conv to it.time }
        }.groupBy { Service.de(it.first) }
        // Classement séparé pour chaque service.
        return recentes.values.flatMap { it.sortedByDescending { p -> p.second }.take(MAX_CONVS) }
            .map { it.first }.toSet()
    }

    /** Écrit dans un fichier temporaire, puis le renomme en [fichier]. */
    private fun ecrireFichier(fichier: File, texte: String) {
        val tmp = File(fichier.parentFile, "${fichier.name}.tmp")
        tmp.writeText(texte)
        // Rename can fail when the target exists. The target is deleted and the rename retried; if
        // that also fails, both the old content and the temporary file are gone.
        if (!tmp.renameTo(fichier)) {
            fichier.delete()
            if (!tmp.renameTo(fichier)) tmp.delete()
        }
    }

    fun effacer(service: Service) {
        val racine = dossier ?: return
        epoquesService[service.ordinal]++ // les lectures en cours pour ce service seront ignorées
        val prefixeFils = "${service.cle}-"
        // Pending writes for this service are dropped so they do not recreate the files.
        filsSales.removeAll { Service.de(it) == service }
        // A per-service wipe does not bump the global epoch. It relies on the single-thread
        // executor instead: any write queued earlier runs first, and this deletion then removes
        // what that write produced.
        ecrivain.execute { // file → écriture d'abord, suppression ensuite (ordre garanti)
            synchronized(verrou) { // protège la suppression concurrente par l'écrivain
                File(racine, "listes/${service.cle}.json").delete()
                File(racine, "fils").listFiles()
                    ?.forEach { if (it.name.startsWith(prefixeFils)) it.delete() }
            }
        }
    }

    fun toutEffacer() {
        val racine = dossier ?: return
        princ.removeCallbacks(ecriture)
        prevu = false
        listesSales = false
        filsSales.clear()
        // This runs synchronously and waits for any write in progress before deleting.
        synchronized(verrou) {
            epoque++
            filsCharges = false
            // dossier stays set, so later writes recreate the folders through mkdirs.
            racine.deleteRecursively()
        }
    }
}
