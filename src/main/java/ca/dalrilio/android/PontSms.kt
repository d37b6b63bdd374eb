/*
 * Bridges the phone's SMS/MMS content providers to a host that exchanges JSON objects. Commands
 * arrive through envoyer, are copied and run one at a time on a single worker thread, and every
 * answer or event leaves through surNouvelle via emettre. An observer registered on the main
 * looper debounces store changes into scanner, which compares per-message signatures kept in vus
 * so that only new or changed messages are emitted, after their conversations are refreshed.
 * Outgoing texts are tracked in envois from the SmsManager call through the per-part sent
 * broadcasts, then matched to their echo row in the store; a successful send with no echo yet is
 * kept in locaux and in a JSON file until the store shows it. demarrer runs first, queued from
 * init, and arreter ends all further work and emission.
 */
package ca.dalrilio.android

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Telephony
import android.telephony.SmsManager
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pont SMS : messages texte du téléphone lus dans le store SMS/MMS d'Android.
 *
 *  - réception : un ContentObserver sur content://mms-sms/ relance un scan
 *    des messages récents 700 ms après le signal ;
 *  - envoi : SmsManager, accusés d'envoi via un récepteur interne ; l'écho
 *    rangé au store est rapproché de l'envoi ;
 *  - lu : marquage local uniquement.
 */
class PontSms(
    ctx: Context,
    private val surNouvelle: (JSONObject) -> Unit
) : Pont {

    /**
     * Identifier the host uses for this bridge; the value is part of the Pont contract.
     */
    override val nom = "sms"
    /**
     * Set once by arreter and read from the worker, the main thread and the receiver, hence
     * volatile; once true, executer queues nothing, queued tasks return at once and emettre stays
     * silent.
     */
    @Volatile
    private var arrete = false

    /**
     * The application context is kept instead of the caller's context, so the observer, the
     * receiver and the preferences are not tied to a shorter-lived component.
     */
    private val appli = ctx.applicationContext
    private val cr: ContentResolver = appli.contentResolver
    /** Travail sérialisé (commandes, requêtes, réactions aux signaux). */
    private val travail: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "pont-sms")
    }
    /**
     * Main-looper handler: it runs the observer callback, registers and unregisters the observer
     * and receiver, and times the debounce and confirmation delays before handing work back to the
     * worker.
     */
    private val principal = Handler(Looper.getMainLooper())

    /** id-store → signature du dernier état émis (déduplique les signaux). */
    private val vus = HashMap<String, String>()

    /** id-store → tmp-id message (écho d'un envoi de cette session). */
    private val tmpDe = HashMap<String, String>()

    /** tmp-id → envoi en vol. */
    private val envois = LinkedHashMap<String, Envoi>()

    /**
     * Address to display name; when there is no contact or no permission, the address itself is
     * stored, so each address is looked up in the contacts at most once for the life of this
     * object.
     */
    private val noms = HashMap<String, String>() // résultats négatifs inclus

    /**
     * Canonical-address id to address string; only non-empty results are cached, so a missing id
     * is asked again on every call.
     */
    private val adresses = HashMap<Long, String>()

    /** fil → heure du dernier marquage « lu » local. */
    private val lus: SharedPreferences = appli.getSharedPreferences("sms_lus", 0)

    // Envois en attente d'écho, gardés sur disque jusqu'à leur rangement au store.
    private val fichierLocaux = File(appli.filesDir, "sms/envoyes.json")
    /**
     * In-memory mirror of the file above; loaded by lireLocaux, grown by verifierEcrit, shrunk by
     * nettoyerLocaux, and rewritten to disk after every change.
     */
    private val locaux = ArrayList<JSONObject>()

    /**
     * Kept only so arreter can unregister it; both fields stay null if demarrer stopped early or
     * registration failed.
     */
    private var observateur: ContentObserver? = null
    private var recepteur: BroadcastReceiver? = null
    /**
     * One shared Runnable instance, so that planifier can cancel a pending rescan with
     * removeCallbacks before posting a new one.
     */
    private val relire = Runnable { executer { changement() } }

    /**
     * demarrer is queued rather than called, so the constructor returns at once and the first
     * store queries run on the worker.
     */
    init {
        executer { demarrer() }
    }

    /** Fils de conversation du store. */
    private val uriFils =
        Uri.parse("content://mms-sms/conversations?simple=true")

    /**
     * Columns read by lireSms, shared by the message page query and the rescan query so both build
     * identical rows.
     */
    private val colonnesSms = arrayOf(
        Telephony.Sms._ID, Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS,
        Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE,
        Telephony.Sms.STATUS
    )

    /**
     * Only id, thread, date and box are read here; text and attachments come later from each
     * message's part table in lireMms.
     */
    private val colonnesMms = arrayOf(
        Telephony.Mms._ID, Telephony.Mms.THREAD_ID, Telephony.Mms.DATE,
        Telephony.Mms.MESSAGE_BOX
    )

    // -------------------------------------------------------------------
    // Exécution : jamais une exception ne traverse.
    // -------------------------------------------------------------------
    private fun executer(f: () -> Unit) {
        // First check: after arreter the executor may already be shut down, so nothing is
        // submitted at all.
        if (arrete) return
        try {
            travail.execute {
                // Second check: tasks queued before the stop are dropped when their turn comes.
                if (arrete) return@execute
                try {
                    // Any exception is logged with its class and at most 120 characters of its
                    // message, so one bad row or provider error never kills the worker thread.
                    f()
                } catch (e: Exception) {
                    Log.w("dalrilio-sms", "erreur : ${e.javaClass.simpleName} ${e.message?.take(120)}")
                }
            }
        } catch (_: Exception) {
            // refusé si arrêt en cours — sans conséquence
        }
    }

    /**
     * The single exit for everything sent to the host; once arrete is set, nothing more reaches
     * it.
     */
    private fun emettre(v: JSONObject) {
        if (!arrete) surNouvelle(v)
    }

    /**
     * Emits a connection-state event; demarrer goes through connecting, then either unpaired or
     * ready.
     */
    private fun etat(s: String) = emettre(JSONObject().put("ev", "state").put("state", s))

    private fun erreur(ou: String, texte: String) = emettre(
        JSONObject().put("ev", "error").put("where", ou).put("text", texte)
    )

    /**
     * Checked each time it is needed, so a permission granted or revoked while running takes
     * effect on the next command.
     */
    private fun permis(p: String) =
        appli.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    // -------------------------------------------------------------------
    // Cycle de vie
    // -------------------------------------------------------------------

    private fun demarrer() {
        // Emitted before the permission check, so the host sees connecting even when the start
        // fails right away.
        etat("connecting")
        val peutLire = permis(Manifest.permission.READ_SMS)
        // Without READ_SMS nothing is registered and no scan happens; this object stays alive but
        // every later query will likely come back empty or null.
        if (!peutLire) {
            etat("unpaired")
            erreur(
                "sms",
                "SMS : l'accès aux messages texte n'est pas accordé. Touche "
                    + "« Utiliser les SMS du téléphone » pour le redonner."
            )
            return
        }
        // Pending local sends are loaded before the first scan so that dernier and messages
        // already see them.
        lireLocaux()
        // Observateur + récepteur posés sur le fil principal (cycle de vie
        // d'Android), la lecture reste sur le travail.
        principal.post {
            // arreter may have run between the post and its execution; registering now would leave
            // an observer that is never removed.
            if (arrete) return@post
            // Each change notification only reschedules the rescan, so a burst of changes within
            // 700 ms gives a single scanner pass.
            val o = object : ContentObserver(principal) {
                override fun onChange(selfChange: Boolean) =
                    planifier(DELAI_REPONSE_STORE)
            }
            try {
                cr.registerContentObserver(
                    Uri.parse("content://mms-sms/"), true, o
                )
                observateur = o
            } catch (e: Exception) {
                Log.w("dalrilio-sms", "observateur : ${e.message}")
            }
            // Receives the sent PendingIntents built in envoyerSms, one broadcast per message
            // part.
            val r = object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    // Broadcasts without the tmp extra are ignored.
                    val tmp = i.getStringExtra(EXTRA_TMP) ?: return
                    // resultCode is the code SmsManager set on this part's broadcast; any value
                    // other than RESULT_OK counts as a failed part.
                    val ok = resultCode == Activity.RESULT_OK
                    executer { partieEnvoyee(tmp, ok) }
                }
            }
            // Not exported and aimed at this package by setPackage in envoyerSms, so only this
            // app's own intents are delivered.
            ContextCompat.registerReceiver(
                appli, r, IntentFilter(ACTION_ENVOYE),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            recepteur = r
        }
        // Runs on the worker right after the post above, possibly before the observer exists; it
        // fills vus with the signatures of recent rows without emitting, so that only later
        // changes count as new.
        scanner(emettre = false) // bilan initial : rien n'est émis
        etat("ready")
    }

    /**
     * Debounce: each call cancels the pending rescan and starts the wait again, so the scan runs
     * attente ms after the last signal.
     */
    private fun planifier(attente: Long) {
        if (arrete) return
        principal.removeCallbacks(relire)
        principal.postDelayed(relire, attente)
    }

    /**
     * Callable from any thread; the work itself always runs on the worker.
     */
    override fun envoyer(commande: JSONObject) {
        val c = JSONObject(commande.toString()) // copie : l'hôte peut réutiliser
        executer { traiter(c) }
    }

    override fun vivant() = !arrete

    /**
     * A second call does nothing.
     */
    override fun arreter() {
        if (arrete) return
        // Set before the cleanup, so tasks already queued and callbacks still pending see it and
        // return.
        arrete = true
        principal.removeCallbacks(relire)
        // Unregistration runs on the main thread, the same thread that registered; runCatching
        // absorbs the error thrown when an object was never registered.
        principal.post {
            observateur?.let { runCatching { cr.unregisterContentObserver(it) } }
            observateur = null
            recepteur?.let { runCatching { appli.unregisterReceiver(it) } }
            recepteur = null
        }
        // shutdown lets the running task finish but refuses new ones, which is why executer
        // swallows the rejection.
        travail.shutdown()
    }

    /**
     * Commands are dispatched on their cmd field; an unknown or missing command gets no reply.
     */
    private fun traiter(c: JSONObject) {
        when (c.chaine("cmd")) {
            "conversations" -> if (c.chaine("folder") == "archive") {
                // Pas d'archivage SMS : la zone archive reste vide.
                emettre(
                    JSONObject().put("ev", "conversations")
                        .put("folder", "archive").put("items", JSONArray())
                )
            } else {
                // A count missing from the command defaults to 50; listeConvs caps it at 100.
                emettre(
                    JSONObject().put("ev", "conversations")
                        .put("items", JSONArray(listeConvs(c.optInt("count", 50))))
                )
            }
            "messages" -> messages(
                c.chaine("conv"), c.optInt("count", 60), c.optLong("before_time")
            )
            "send" -> envoyerSms(c.chaine("conv"), c.chaine("text"), c.chaine("tmp_id"))
            "react" -> erreur("react", "Réactions : pas en mode SMS")
            "send_media" -> {
                // A failed sent event is emitted first so the host can settle the pending tmp_id
                // before the error event arrives.
                emettre(JSONObject().put("ev", "sent").put("ok", false)
                    .put("tmp_id", c.chaine("tmp_id")))
                erreur("send_media", "Envoi de photos : pas encore en mode SMS")
            }
            "download" -> telecharger(c.chaine("media_id"), c.chaine("mime"))
            "read" -> marquerLu(c.chaine("conv"))
            "search" -> chercher(c.chaine("text"))
            "new" -> nouvelleConv(c.chaine("number"))
            // Pas de suppression sans la messagerie par défaut ; la liste
            // émise remplace celle de l'hôte.
            "delete" -> {
                erreur("delete", "Supprimer : seulement dans l'app SMS par défaut")
                // The current list is sent again right away, so a conversation the host already
                // hid comes back.
                emettre(
                    JSONObject().put("ev", "conversations")
                        .put("items", JSONArray(listeConvs(50)))
                )
            }
        }
    }

    // -------------------------------------------------------------------
    // Requêtes : helpers tolérants (les colonnes varient selon le fabricant)
    // -------------------------------------------------------------------

    private fun requete(
        uri: Uri, colonnes: Array<String>?, selection: String?,
        args: Array<String>?, tri: String?
    ): Cursor? = try {
        // Any provider exception gives null, so each caller handles a failed query the same way as
        // a missing cursor.
        cr.query(uri, colonnes, selection, args, tri)
    } catch (e: Exception) {
        Log.w("dalrilio-sms", "requête ${uri.authority}${uri.path} : ${e.javaClass.simpleName}")
        null
    }

    /**
     * Returns an empty string when the column is absent from this provider or the value is null,
     * instead of throwing.
     */
    private fun Cursor.chaine(col: String): String {
        val i = getColumnIndex(col)
        return if (i >= 0 && !isNull(i)) getString(i) ?: "" else ""
    }

    /**
     * Absent or null column gives 0, so a missing id or date reads as 0.
     */
    private fun Cursor.lireLong(col: String): Long {
        val i = getColumnIndex(col)
        return if (i >= 0 && !isNull(i)) getLong(i) else 0L
    }

    /**
     * The default lets callers choose the fallback, for example read = 1 so that an absent column
     * means already read, and status = -1.
     */
    private fun Cursor.entier(col: String, defaut: Int = 0): Int {
        val i = getColumnIndex(col)
        return if (i >= 0 && !isNull(i)) getInt(i) else defaut
    }

    // -------------------------------------------------------------------
    // Conversations
    // -------------------------------------------------------------------

    /** Fils du store, les plus récents d'abord ; les fils sans message sont sautés. */
    private fun listeConvs(count: Int): List<JSONObject> {
        // Example: count 50 keeps 50, count 500 keeps 100.
        val limite = count.coerceAtMost(100)
        val items = ArrayList<JSONObject>()
        // Sorted by date descending, so the limit keeps the most recent threads.
        requete(uriFils, null, null, null, "date DESC")?.use { c ->
            while (c.moveToNext() && items.size < limite) {
                // Threads are skipped only when the provider has a message_count column and it
                // reads 0; without that column every thread is kept.
                if (c.getColumnIndex("message_count") >= 0 &&
                    c.lireLong("message_count") == 0L
                ) continue
                val id = c.lireLong(Telephony.Threads._ID)
                val destinataires = c.chaine("recipient_ids")
                // An absent read column defaults to 1, so the thread then counts as read.
                val nonLuSysteme = c.entier("read", defaut = 1) == 0
                // When convDe returns null the thread is skipped and the loop goes on to the next
                // row.
                items.add(convDe(id, destinataires, nonLuSysteme) ?: continue)
            }
        }
        return items
    }

    /**
     * Builds one conversation for a thread id; null when the thread row is not found or the query
     * fails.
     */
    private fun convPour(thread: Long): JSONObject? =
        requete(
            uriFils, null, "${Telephony.Threads._ID}=?",
            arrayOf(thread.toString()), null
        )?.use { c ->
            if (!c.moveToFirst()) return@use null
            convDe(
                thread, c.chaine("recipient_ids"),
                c.entier("read", defaut = 1) == 0
            )
        }

    /**
     * recipient_ids is a space-separated list of canonical-address ids; tokens that are not
     * numbers and ids without an address are dropped, so the list can be shorter than the token
     * count.
     */
    private fun adressesDe(recipientIds: String): List<String> =
        recipientIds.split(' ').mapNotNull { it.trim().toLongOrNull() }
            .mapNotNull { adresse(it) }

    /**
     * Resolved addresses of a thread; envoyerSms needs exactly one. A failed query or missing
     * thread gives an empty list.
     */
    private fun destinatairesDe(thread: Long): List<String> =
        requete(
            uriFils, arrayOf(Telephony.Threads._ID, "recipient_ids"),
            "${Telephony.Threads._ID}=?", arrayOf(thread.toString()),
            null
        )?.use { c ->
            if (c.moveToFirst()) adressesDe(c.chaine("recipient_ids"))
            else emptyList()
        } ?: emptyList()

    /**
     * Assembles the conversation object from the thread's addresses, their display names and the
     * latest message found by dernier.
     */
    private fun convDe(
        thread: Long, recipientIds: String, nonLuSysteme: Boolean
    ): JSONObject? {
        val adresses = adressesDe(recipientIds)
        val d = dernier(thread)
        // Example: marked read locally at 10:00; a message received at 10:05 with the system read
        // flag at 0 makes nonLu true, while a message of our own, or one received at 09:59, makes
        // it false.
        val luJusqua = lus.getLong(thread.toString(), 0L)
        // « non lu » : le système le dit, et le dernier message reçu est
        // postérieur au dernier marquage local
        val nonLu = nonLuSysteme && d != null && !d.deMoi && d.temps > luJusqua
        // When the thread has no message at all, the preview is empty, the time is 0 and the last
        // message is not counted as ours.
        return SmsJson.conv(
            thread,
            adresses,
            adresses.map(::nomDe),
            d?.apercu ?: "",
            d?.deMoi ?: false,
            d?.temps ?: 0L,
            nonLu
        )
    }

    /**
     * The latest message of a thread, reduced to what the conversation list shows: preview text,
     * whether we sent it, and its time in milliseconds.
     */
    private class Dernier(val apercu: String, val deMoi: Boolean, val temps: Long)

    /**
     * Takes the newest of three sources, in order: the newest SMS, the newest MMS, then the
     * pending local sends of the thread.
     */
    private fun dernier(thread: Long): Dernier? {
        var meilleur: Dernier? = null
        /**
         * Rows of type 3 are left out here, as they are in every other SMS query of this class.
         */
        requete(
            Telephony.Sms.CONTENT_URI,
            arrayOf(Telephony.Sms._ID, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE),
            "${Telephony.Sms.THREAD_ID}=? AND ${Telephony.Sms.TYPE}<>3",
            arrayOf(thread.toString()),
            "${Telephony.Sms.DATE} DESC"
        )?.use { c ->
            if (c.moveToFirst()) {
                meilleur = Dernier(
                    c.chaine(Telephony.Sms.BODY),
                    SmsJson.smsDeMoi(c.entier(Telephony.Sms.TYPE)),
                    c.lireLong(Telephony.Sms.DATE)
                )
            }
        }
        requete(
            Telephony.Mms.CONTENT_URI,
            arrayOf(Telephony.Mms._ID, Telephony.Mms.DATE, Telephony.Mms.MESSAGE_BOX),
            "${Telephony.Mms.THREAD_ID}=? AND ${Telephony.Mms.MESSAGE_BOX}<>3",
            arrayOf(thread.toString()),
            "${Telephony.Mms.DATE} DESC"
        )?.use { c ->
            if (c.moveToFirst()) {
                // MMS dates are in seconds and SMS dates in milliseconds; multiplying by 1000
                // makes them comparable, for example 1700000000 s becomes 1700000000000 ms.
                val temps = c.lireLong(Telephony.Mms.DATE) * 1000
                // Ties go to the SMS, and the MMS parts are read only when the MMS would replace
                // it.
                if (meilleur == null || temps > meilleur!!.temps) {
                    val m = lireMms(
                        c.lireLong(Telephony.Mms._ID), thread,
                        c.lireLong(Telephony.Mms.DATE),
                        c.entier(Telephony.Mms.MESSAGE_BOX),
                        avecAdresse = false
                    )
                    meilleur = Dernier(
                        SmsJson.apercuMms(m),
                        SmsJson.mmsDeMoi(m.boite),
                        c.lireLong(Telephony.Mms.DATE) * 1000
                    )
                }
            }
        }
        // Un envoi local plus récent que ce que le store a rangé : l'aperçu suit.
        locaux.filter { it.optLong("thread") == thread }.forEach { o ->
            val t = o.optLong("time")
            // A local send is taken only when it is strictly newer than what the store already
            // gave.
            if (meilleur == null || t > meilleur!!.temps) {
                meilleur = Dernier(o.optString("text"), true, t)
            }
        }
        /**
         * null only when the thread has no SMS, no MMS and no pending local send.
         */
        return meilleur
    }

    // -------------------------------------------------------------------
    // Messages
    // -------------------------------------------------------------------

    private fun lireSms(c: Cursor) = LigneSms(
        c.lireLong(Telephony.Sms._ID),
        c.lireLong(Telephony.Sms.THREAD_ID),
        c.chaine(Telephony.Sms.ADDRESS),
        c.chaine(Telephony.Sms.BODY),
        c.lireLong(Telephony.Sms.DATE),
        c.entier(Telephony.Sms.TYPE),
        c.entier(Telephony.Sms.STATUS, defaut = -1)
    )

    /**
     * Reads one MMS: its text parts are joined with newline separators, its other typed parts
     * become attachments, and for a received message the sender is read too.
     */
    private fun lireMms(
        id: Long, thread: Long, dateSec: Long, boite: Int,
        avecAdresse: Boolean = true
    ): LigneMms {
        val texte = ArrayList<String>()
        val pieces = ArrayList<PieceMms>()
        requete(
            Uri.parse("content://mms/$id/part"),
            arrayOf(
                Telephony.Mms.Part._ID, Telephony.Mms.Part.CONTENT_TYPE,
                Telephony.Mms.Part.TEXT, Telephony.Mms.Part.NAME,
                Telephony.Mms.Part.CONTENT_LOCATION
            ),
            null, null, null
        )?.use { c ->
            while (c.moveToNext()) {
                // Lowercased so that type matching ignores case.
                val type = c.chaine(Telephony.Mms.Part.CONTENT_TYPE).lowercase()
                // Parts with an empty content type are neither text nor attachment and are
                // dropped.
                when {
                    // la présentation n'est pas un média
                    type == "application/smil" -> {}
                    type == "text/plain" ->
                        c.chaine(Telephony.Mms.Part.TEXT)
                            .takeIf { it.isNotEmpty() }?.let(texte::add)
                    type.isNotEmpty() ->
                        pieces.add(PieceMms(
                            c.lireLong(Telephony.Mms.Part._ID), type,
                            c.chaine(Telephony.Mms.Part.NAME)
                                .ifEmpty { c.chaine(Telephony.Mms.Part.CONTENT_LOCATION) }
                        ))
                }
            }
        }
        // Expéditeur d'un MMS reçu : l'adresse de type 137 (« from »)
        val de = if (avecAdresse && boite == Telephony.Mms.MESSAGE_BOX_INBOX) {
            // Only the first matching address row is used; no row, or a failed query, gives an
            // empty sender.
            requete(
                Uri.parse("content://mms/$id/addr"),
                arrayOf(Telephony.Mms.Addr.ADDRESS, Telephony.Mms.Addr.TYPE),
                "${Telephony.Mms.Addr.TYPE}=137", null, null
            )?.use { c -> if (c.moveToFirst()) c.chaine(Telephony.Mms.Addr.ADDRESS) else "" }
                ?: ""
        } else ""
        // dateSec is passed on unchanged, in seconds; callers that compare it with SMS times
        // multiply it themselves.
        return LigneMms(id, thread, dateSec, boite, de, texte.joinToString("\n"), pieces)
    }

    /**
     * Resolves a canonical-address id through the cache first, then the provider.
     */
    private fun adresse(id: Long): String? {
        // A cached value is returned without touching the provider.
        adresses[id]?.let { return it }
        requete(
            Uri.parse("content://mms-sms/canonical-address/$id"), null, null, null, null
        )?.use { c ->
            if (c.moveToFirst()) {
                val a = c.chaine("address")
                // Cached only when it is non-empty; a blank address returns null and is asked
                // again next time.
                if (a.isNotEmpty()) { adresses[id] = a; return a }
            }
        }
        return null
    }

    /** Nom du répertoire si on a lu les contacts, sinon le numéro. */
    private fun nomDe(adresse: String): String {
        // Empty addresses are neither looked up nor cached.
        if (adresse.isEmpty()) return ""
        noms[adresse]?.let { return it }
        // Without READ_CONTACTS the number itself is the name, and it is cached, so a permission
        // granted later does not change names already cached.
        val nom = if (permis(Manifest.permission.READ_CONTACTS)) {
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(adresse)
            )
            requete(
                uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null
            )?.use {
                if (it.moveToFirst()) it.chaine(ContactsContract.PhoneLookup.DISPLAY_NAME)
                    .ifEmpty { adresse }
                else adresse
            } ?: adresse
        } else adresse
        // Every result is cached, including the number used as a fallback name.
        noms[adresse] = nom
        return nom
    }

    /**
     * Emits one page of a conversation: at most count store messages, plus the pending local sends
     * that fall inside the page window, sorted by time.
     */
    private fun messages(conv: String, count: Int, avant: Long) {
        // An id that cannot be parsed gives an empty page with more=false rather than an error.
        val thread = SmsJson.threadDe(conv)
        if (thread == null) {
            emettre(JSONObject().put("ev", "messages").put("conv", conv)
                .put("items", JSONArray()).put("more", false))
            return
        }
        // Example: count 0 gives 1, count 1000 gives 500.
        val limite = count.coerceIn(1, 500)
        // Each entry pairs a time in milliseconds with a deferred builder, so the JSON, including
        // MMS parts and contact lookups, is built only for the rows kept after sorting.
        val entrees = ArrayList<Pair<Long, () -> JSONObject?>>()

        // Une ligne de plus : le sondage « plus ancien que ce qui suffisait ».
        val lignesSms = ArrayList<LigneSms>()
        // avant is in milliseconds and compared directly with the SMS date; an avant of 0 means
        // the first page.
        val (selS, argsS) = if (avant > 0)
            "${Telephony.Sms.THREAD_ID}=? AND ${Telephony.Sms.TYPE}<>3 AND ${Telephony.Sms.DATE}<?" to
                arrayOf(thread.toString(), avant.toString())
        else
            "${Telephony.Sms.THREAD_ID}=? AND ${Telephony.Sms.TYPE}<>3" to
                arrayOf(thread.toString())
        requete(Telephony.Sms.CONTENT_URI, colonnesSms, selS, argsS, "${Telephony.Sms.DATE} DESC")
            ?.use { c ->
                while (c.moveToNext() && lignesSms.size <= limite) {
                    val l = lireSms(c)
                    lignesSms.add(l)
                    // The builder may return null, in which case the row is dropped when the page
                    // is built.
                    entrees.add(l.date to { SmsJson.msgSms(l, nomDe(l.adresse)) })
                }
            }

        // The MMS bound is the same instant in seconds: avant 1700000000500 gives 1700000000.
        val (selM, argsM) = if (avant > 0)
            "${Telephony.Mms.THREAD_ID}=? AND ${Telephony.Mms.MESSAGE_BOX}<>3 AND ${Telephony.Mms.DATE}<?" to
                arrayOf(thread.toString(), (avant / 1000).toString())
        else
            "${Telephony.Mms.THREAD_ID}=? AND ${Telephony.Mms.MESSAGE_BOX}<>3" to
                arrayOf(thread.toString())
        // Reads up to limite + 1 MMS rows, like the SMS loop above.
        requete(Telephony.Mms.CONTENT_URI, colonnesMms, selM, argsM, "${Telephony.Mms.DATE} DESC")
            ?.use { c ->
                var n = 0
                // n is tested before it is incremented, so rows are taken for n from 0 to limite,
                // that is limite + 1 rows.
                while (c.moveToNext() && n++ <= limite) {
                    val id = c.lireLong(Telephony.Mms._ID)
                    val dateSec = c.lireLong(Telephony.Mms.DATE)
                    val boite = c.entier(Telephony.Mms.MESSAGE_BOX)
                    // Keyed in milliseconds so MMS and SMS entries sort together.
                    entrees.add(dateSec * 1000 to {
                        val m = lireMms(id, thread, dateSec, boite)
                        SmsJson.msgMms(m, nomDe(m.de))
                    })
                }
            }

        // Newest first, so take keeps the most recent entries from both sources together.
        entrees.sortByDescending { it.first }
        // Up to limite + 1 rows from each source means that any surplus proves an older message
        // exists; with limite 60 and 61 SMS rows, more is true.
        val plusAnciens = entrees.size > limite
        // The surplus entries are dropped; their builders never run.
        val retenus = entrees.take(limite)
        // Borne inférieure de la fenêtre : les lignes locales antérieures
        // ressurgiraient sinon à chaque « charger plus » (le curseur recule).
        val borneInf = if (plusAnciens && retenus.isNotEmpty()) retenus.last().first else 0L
        val items = ArrayList<JSONObject>()
        // Only now do the builders run; the null results are skipped, so a page can hold fewer
        // items than retenus.
        retenus.forEach { (_, f) -> f()?.let(items::add) }

        // Les envois locaux retrouvés au store sont retirés, les autres s'ajoutent
        nettoyerLocaux(thread, lignesSms)
        // Pending local sends are merged only for this thread and only inside the page window.
        locaux.forEach { o ->
            if (o.optLong("thread") != thread) return@forEach
            val t = o.optLong("time")
            // When more exists, local sends older than the oldest kept message belong to a later
            // page.
            if (t < borneInf) return@forEach
            // On an older page, local sends at or after the cursor are skipped, since an earlier
            // page showed them.
            if (avant > 0 && t >= avant) return@forEach
            // The item is a copy with its thread field removed; the stored object keeps its
            // thread.
            JSONObject(o.toString()).apply { remove("thread") }.let(items::add)
        }
        // Tri par date croissante (stable : les ex-aequo gardent l'ordre livré).
        items.sortBy { it.optLong("time") }
        // more tells the host whether it can ask for an older page.
        val resultat = JSONObject().put("ev", "messages").put("conv", conv)
            .put("items", JSONArray(items)).put("more", plusAnciens)
        // older is set only on pages fetched with a cursor.
        if (avant > 0) resultat.put("older", true)
        emettre(resultat)
    }

    // -------------------------------------------------------------------
    // Signaux : changements du store → émissions ciblées
    // -------------------------------------------------------------------
    private fun changement() {
        // scanner is called with emission turned on; when it emits nothing, the full conversation
        // list is sent so that deletions and silent updates still reach the host.
        if (!scanner(emettre = true)) {
            // Rien de nettement identifiable au grain du store (suppression,
            // mise à jour en masse) : la liste complète remplace tout le reste.
            emettre(
                JSONObject().put("ev", "conversations")
                    .put("items", JSONArray(listeConvs(50)))
            )
        }
    }

    /**
     * Parcourt les messages récents, émet ce qui a changé de signature, après
     * avoir actualisé les conversations concernées.
     * Retourne faux si rien n'a été émis.
     */
    private fun scanner(emettre: Boolean): Boolean {
        // Messages to emit and, in first-seen order, the threads they belong to.
        val emis = ArrayList<JSONObject>()
        val threads = LinkedHashSet<Long>()

        // The newest SMS rows by id, whatever their thread, with rows of type 3 left out.
        requete(
            Telephony.Sms.CONTENT_URI, colonnesSms,
            "${Telephony.Sms.TYPE}<>3", null, "${Telephony.Sms._ID} DESC"
        )?.use { c ->
            var vus_ = 0
            // At most 40 SMS rows are checked per pass; a change to an older row goes unseen here.
            while (c.moveToNext() && vus_++ < 40) {
                val l = lireSms(c)
                val id = SmsJson.idSms(l.id)
                val sig = SmsJson.signatureSms(l)
                // An unchanged signature means this row was already emitted or recorded in the
                // silent first pass.
                if (vus[id] == sig) continue
                vus[id] = sig
                if (emettre) {
                    val o = SmsJson.msgSms(l, nomDe(l.adresse)) ?: continue
                    // Only for a row of our own: when it matches a send of this session, the host
                    // receives the tmp_id and can replace its pending bubble.
                    if (SmsJson.smsDeMoi(l.type)) associerEnvoi(id, l)
                        ?.let { o.put("tmp_id", it) }
                    emis.add(o); threads.add(l.thread)
                    // The stored row now stands in for any matching local send, which is removed
                    // from locaux and from disk.
                    nettoyerLocaux(l.thread, listOf(l))
                }
            }
        }

        // The same pass for MMS, limited to 20 rows.
        requete(
            Telephony.Mms.CONTENT_URI, colonnesMms,
            "${Telephony.Mms.MESSAGE_BOX}<>3", null, "${Telephony.Mms._ID} DESC"
        )?.use { c ->
            var vus_ = 0
            // Rows are still recorded in vus when emettre is false, which is what the silent first
            // pass relies on.
            while (c.moveToNext() && vus_++ < 20) {
                val id = c.lireLong(Telephony.Mms._ID)
                val boite = c.entier(Telephony.Mms.MESSAGE_BOX)
                val cle = SmsJson.idMms(id)
                // The MMS signature is only its box, so a move between boxes counts as a change
                // while a change to its other columns does not.
                val sig = boite.toString()
                if (vus[cle] == sig) continue
                vus[cle] = sig
                if (emettre) {
                    val m = lireMms(
                        id, c.lireLong(Telephony.Mms.THREAD_ID),
                        c.lireLong(Telephony.Mms.DATE), boite
                    )
                    // Parts are read only for new or changed rows; when msgMms returns null the
                    // row is recorded but not emitted.
                    SmsJson.msgMms(m, nomDe(m.de))?.let { emis.add(it); threads.add(m.thread) }
                }
            }
        }

        // Borne de mémoire : on repart d'un bilan silencieux.
        if (vus.size > 2000) { vus.clear(); scanner(emettre = false) }

        // false makes changement fall back to sending the full list.
        if (emis.isEmpty()) return false

        // Actualisation des conversations d'abord, puis émission des messages
        threads.forEach { t -> convPour(t)?.let { emettre(JSONObject().put("ev", "conversation").put("item", it)) } }
        // Oldest first, so the host appends the messages in the order they happened.
        emis.sortBy { it.optLong("time") }
        // Each message goes out after every conversation update of the pass has been sent.
        emis.forEach { o -> emettre(JSONObject().put("ev", "message").put("item", o)) }
        return true
    }

    // -------------------------------------------------------------------
    // Envoi
    // -------------------------------------------------------------------

    private class Envoi(
        val tmp: String, val thread: Long, val texte: String, val temps: Long,
        val parts: Int, var recus: Int = 0, var echec: Boolean = false,
        var ligne: String? = null
    )

    /**
     * A failed send is reported as two events: a sent event with ok false for the tmp_id, then an
     * error.
     */
    private fun echecEnvoi(tmp: String, texte: String) {
        emettre(JSONObject().put("ev", "sent").put("ok", false).put("tmp_id", tmp))
        erreur("send", texte)
    }

    /**
     * Sends a text to a one-person thread, splitting it into as many parts as needed; the result
     * arrives later through partieEnvoyee.
     */
    private fun envoyerSms(conv: String, texte: String, tmp: String) {
        val thread = SmsJson.threadDe(conv)
        // The sent event with ok false lets the host settle its pending message.
        if (thread == null) return echecEnvoi(tmp, "SMS : conversation inconnue")
        if (texte.isEmpty()) return
        if (!permis(Manifest.permission.SEND_SMS)) {
            return echecEnvoi(tmp, "SMS : l'envoi n'est pas permis. Touche "
                + "« Utiliser les SMS du téléphone » dans les réglages.")
        }
        val destinataires = destinatairesDe(thread)
        // Threads with zero or several resolved addresses are refused, including a thread whose
        // address could not be read.
        if (destinataires.size != 1) {
            return echecEnvoi(tmp, "Envoi aux groupes : pas encore en mode SMS")
        }
        try {
            // From Android 12 (S), the manager is taken from the system service; older versions
            // use the deprecated default instance.
            val mgr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                appli.getSystemService(SmsManager::class.java) else {
                @Suppress("DEPRECATION")
                SmsManager.getDefault()
            }
            // A text that fits in one message gives a single part.
            val morceaux = mgr.divideMessage(texte)
            // Recorded before sending, so that an early echo scan or part broadcast can already
            // find the send.
            envois[tmp] = Envoi(tmp, thread, texte, System.currentTimeMillis(), morceaux.size)
            val reponses = ArrayList<PendingIntent>()
            // One sent intent per part; partieEnvoyee counts them to know when all parts are done.
            for (i in morceaux.indices) {
                val intent = Intent(ACTION_ENVOYE).setPackage(appli.packageName)
                    .putExtra(EXTRA_TMP, tmp).putExtra("part", i)
                // Each part gets its own request code, so that FLAG_UPDATE_CURRENT does not merge
                // the parts into one pending intent.
                reponses.add(PendingIntent.getBroadcast(
                    appli, tmp.hashCode() * 31 + i, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                ))
            }
            // The address is the single resolved recipient; no delivery intents are requested.
            mgr.sendMultipartTextMessage(destinataires[0], null, morceaux, reponses, null)
        } catch (e: Exception) {
            // A send that threw leaves no trace in envois, so no later broadcast can act on it.
            envois.remove(tmp)
            Log.w("dalrilio-sms", "envoi : ${e.javaClass.simpleName}")
            echecEnvoi(tmp, "SMS non envoyé")
        }
    }

    /** Écho d'un envoi de cette session ? Rapproché par fil, texte et date (au plus 1 min avant l'envoi). */
    private fun associerEnvoi(id: String, l: LigneSms): String? {
        // A store row already linked to a send returns the same tmp_id on every rescan.
        tmpDe[id]?.let { return it }
        // The first unlinked send of the same thread with the exact same text qualifies, provided
        // the row's date is no earlier than one minute before the send started.
        val e = envois.values.firstOrNull {
            it.ligne == null && it.thread == l.thread && it.texte == l.corps &&
                l.date >= it.temps - 60_000
        } ?: return null
        // Linked at most once, which keeps a second identical text from taking the same send.
        e.ligne = id
        tmpDe[id] = e.tmp
        // Keeps the map near 200 entries; which key is dropped depends on HashMap ordering.
        if (tmpDe.size > 200) tmpDe.remove(tmpDe.keys.first())
        return e.tmp
    }

    /** Accusé d'envoi d'une partie ; toutes reçues, la vérification est différée. */
    private fun partieEnvoyee(tmp: String, ok: Boolean) {
        // Broadcasts for an unknown tmp, such as one already checked, are ignored.
        val e = envois[tmp] ?: return
        e.recus++
        if (!ok) e.echec = true
        // Waits for every part; one failed part marks the whole send as failed.
        if (e.recus < e.parts) return
        // Tout est parti : l'écho a très bien pu devancer les accusés.
        principal.postDelayed({ executer { verifierEcrit(tmp) } }, DELAI_CONFIRMATION)
    }

    /**
     * Runs 4 s after the last part, then settles the send: already linked to a row, failed, or
     * kept locally until the store shows it.
     */
    private fun verifierEcrit(tmp: String) {
        // Rescanning first gives associerEnvoi a chance to link the echo before the send is
        // judged.
        scanner(emettre = true) // l'écho l'a peut-être déjà matérialisé
        // Removed here, so late broadcasts and later scans no longer see this send.
        val e = envois.remove(tmp) ?: return
        // The linked row was already emitted with its tmp_id, so nothing more is sent.
        if (e.ligne != null) return // déjà associé à une ligne du store
        if (e.echec) {
            emettre(JSONObject().put("ev", "sent").put("ok", false).put("tmp_id", tmp))
            erreur("send", "SMS non envoyé")
            return
        }
        // A successful send with no echo yet becomes a local message keyed by its tmp_id.
        val m = SmsJson.msgLocal(tmp, e.thread, e.texte, e.temps)
        // A copy with the thread added is kept, since messages and dernier filter by thread.
        locaux.add(JSONObject(m.toString()).put("thread", e.thread))
        ecrireLocaux()
        emettre(JSONObject().put("ev", "message").put("item", m))
    }

    // -------------------------------------------------------------------
    // Envois en attente d'écho : sur disque jusqu'à leur rangement au store.
    // -------------------------------------------------------------------
    private fun lireLocaux() {
        // Cleared first, so a missing or unreadable file leaves an empty list.
        locaux.clear()
        try {
            // No file simply means no pending local sends.
            if (!fichierLocaux.isFile) return
            val a = JSONArray(fichierLocaux.readText())
            // Entries that are not objects are skipped.
            for (i in 0 until a.length()) a.optJSONObject(i)?.let(locaux::add)
        } catch (e: Exception) {
            Log.w("dalrilio-sms", "envoyes.json illisible : ${e.javaClass.simpleName}")
        }
    }

    /**
     * Writes all of locaux each time.
     */
    private fun ecrireLocaux() {
        try {
            fichierLocaux.parentFile?.mkdirs()
            // Written to a side file first and then renamed, so a write cut short does not leave
            // the main file half written.
            val tmp = File(fichierLocaux.path + ".tmp")
            tmp.writeText(JSONArray(locaux).toString())
            // The result of renameTo is not checked; a failed rename leaves the previous file in
            // place.
            tmp.renameTo(fichierLocaux)
        } catch (e: Exception) {
            Log.w("dalrilio-sms", "envoyes.json : ${e.javaClass.simpleName}")
        }
    }

    /** Retire les envois locaux retrouvés parmi les lignes du store. */
    private fun nettoyerLocaux(thread: Long, sms: List<LigneSms>) {
        // Nothing to compare, and no disk write.
        if (locaux.isEmpty()) return
        val avant = locaux.size
        // Matching is only within the given thread; what counts as the same send is decided by
        // SmsJson.memeEnvoi.
        locaux.removeAll { o ->
            o.optLong("thread") == thread && sms.any { SmsJson.memeEnvoi(o, it) }
        }
        // Disk is rewritten only when something was actually removed.
        if (locaux.size != avant) ecrireLocaux()
    }

    // -------------------------------------------------------------------
    // Pièces MMS : copiées une fois du store vers media/sms/ ; le
    // téléchargement est idempotent.
    // -------------------------------------------------------------------
    private fun telecharger(mediaId: String, mime: String) {
        // Every path ends with exactly one media event for this media_id: a file path on success,
        // an empty path otherwise.
        val reponse = JSONObject().put("ev", "media").put("media_id", mediaId)
        val idPiece = SmsJson.pieceDe(mediaId)
        // An id that cannot be parsed gives an empty path.
        if (idPiece == null) return emettre(reponse.put("path", ""))
        // An unknown MIME type gives a .bin file.
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "bin"
        val cible = File(appli.filesDir, "media/sms/$idPiece.$ext")
        try {
            // An existing non-empty copy is reused, so a second download returns the same path
            // without reading the store again.
            if (!cible.isFile || cible.length() == 0L) {
                cible.parentFile?.mkdirs()
                // Copied into a .part file and renamed only after the copy completes.
                val tmp = File(cible.path + ".part")
                (cr.openInputStream(Uri.parse("content://mms/part/$idPiece"))
                    ?: throw IllegalStateException("pièce absente")).use { i ->
                    tmp.outputStream().use { o -> i.copyTo(o) }
                }
                // The result of renameTo is not checked here either.
                tmp.renameTo(cible)
            }
            emettre(reponse.put("path", cible.path))
        } catch (e: Exception) {
            Log.w("dalrilio-sms", "pièce MMS : ${e.javaClass.simpleName}")
            emettre(reponse.put("path", ""))
        }
    }

    // -------------------------------------------------------------------
    // Lu : marquage local uniquement (heure de lecture par fil).
    // -------------------------------------------------------------------
    private fun marquerLu(conv: String) {
        // An unparsable conversation id is ignored without any reply.
        val thread = SmsJson.threadDe(conv) ?: return
        // Only this app's preference changes; the system read flag is not written.
        lus.edit().putLong(thread.toString(), System.currentTimeMillis()).apply()
        // The thread is sent again so the host sees the new unread state computed by convDe.
        convPour(thread)?.let {
            emettre(JSONObject().put("ev", "conversation").put("item", it))
        }
    }

    // -------------------------------------------------------------------
    // Recherche & nouvelle conversation
    // -------------------------------------------------------------------

    private fun chercher(q: String) {
        // Up to 12 contacts; the query is passed untrimmed, while the event echoes it trimmed.
        val items = Contacts.chercher(q, 12).map { c ->
            JSONObject().put("id", c.envoi).put("name", c.nom).put("number", c.numero)
        }
        emettre(JSONObject().put("ev", "search").put("query", q.trim())
            .put("items", JSONArray(items)))
    }

    /**
     * Opens or creates the thread for a number and asks the host to open it.
     */
    private fun nouvelleConv(numero: String) {
        if (numero.isBlank()) return
        try {
            // getOrCreateThreadId returns the existing thread for this number, or creates an empty
            // one.
            val thread = Telephony.Threads.getOrCreateThreadId(appli, numero.trim())
            // Fil encore absent de la liste : conversation construite à la main
            val conv = convPour(thread) ?: SmsJson.conv(
                thread, listOf(numero), listOf(nomDe(numero)),
                "", false, System.currentTimeMillis(), false
            )
            // open true asks the host to open this conversation.
            emettre(JSONObject().put("ev", "conversation").put("item", conv)
                .put("open", true))
        } catch (e: Exception) {
            Log.w("dalrilio-sms", "nouveau fil : ${e.javaClass.simpleName}")
            erreur("new", "Impossible d'ouvrir cette conversation SMS")
        }
    }

    /**
     * The action and extra link envoyerSms to the receiver set up in demarrer.
     */
    companion object {
        private const val ACTION_ENVOYE = "ca.dalrilio.android.SMS_ENVOYE"
        private const val EXTRA_TMP = "tmp"

        /** Attente après un signal du store avant de relire. */
        private const val DELAI_REPONSE_STORE = 700L

        /** Attente après le dernier accusé avant de vérifier l'écho. */
        private const val DELAI_CONFIRMATION = 4000L

        /**
         * The permissions this class checks or relies on; READ_SMS, SEND_SMS and READ_CONTACTS are
         * checked in the code above.
         */
        val PERMISSIONS: Array<String> = listOf(
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.READ_CONTACTS
        ).toTypedArray()
    }
}
