// Stand-in for the phone's SMS/MMS providers (authorities sms, mms, mms-sms) and for the phone's contacts provider (com.android.contacts), written from PontSms's, Contacts' and ContactsGoogle's queries; an in-memory SQLite.
package ca.dalrilio.telephone

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * What PontSms reads, and what the phone's framework writes:
 *  - content://mms-sms/conversations?simple=true : the threads (_id, recipient_ids, message_count,
 *    date in ms, read = 0 while a received message is unread), computed from the messages;
 *  - content://mms-sms/canonical-address/<id> : the address behind a recipient id;
 *  - content://mms-sms/threadID?recipient=.. : the thread of these recipients, made if new
 *    (Telephony.Threads.getOrCreateThreadId);
 *  - content://sms[/inbox|/sent|/outbox|/failed] : SMS rows (_id, thread_id, address, body, date in ms,
 *    type, status, read); an insert without thread_id files the row in its address's thread;
 *  - content://mms : MMS rows (_id, thread_id, date in s, msg_box, read);
 *    content://mms/<id>/part (_id, ct, text, name, cl, _data) and content://mms/<id>/addr
 *    (address, type: 137 = from, 151 = to); content://mms/part/<id> opens the part's file;
 *  - content://com.android.contacts/raw_contacts (_id, contact_id, account_type, account_name, deleted) and
 *    /data (_id, raw_contact_id, mimetype, is_primary, is_super_primary, data1..data15): what apps write
 *    (insert, update, delete, applyBatch); a new raw contact is a contact of its own (contact_id = _id),
 *    a phone row gets data4 (normalized: "+" and its digits when typed with "+");
 *  - content://com.android.contacts/contacts (_id, display_name = its name row's data1, photo_thumb_uri and
 *    photo_uri = content://com.android.contacts/contacts/<id>/photo when it has a photo row, which
 *    openFile gives) and /data/phones (the phone rows with their contact_id);
 *  - content://com.android.contacts/phone_lookup/<number> : display_name of a number (same digits,
 *    or the same last 10 digits).
 * Every insert notifies content://mms-sms/ (the SMS app's observers watch it), or the contacts, as the phone does.
 */
class FournisseurTelephone : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        listOf(
            "CREATE TABLE canonical_addresses(_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)",
            "CREATE TABLE threads(_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT)",
            "CREATE TABLE sms(_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, body TEXT," +
                " date INTEGER, type INTEGER, status INTEGER DEFAULT -1, read INTEGER DEFAULT 0)",
            "CREATE TABLE pdu(_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER, msg_box INTEGER," +
                " read INTEGER DEFAULT 0)",
            "CREATE TABLE part(_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, ct TEXT, text TEXT, name TEXT, cl TEXT, _data TEXT)",
            "CREATE TABLE addr(_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT, type INTEGER)",
            "CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT," +
                " account_name TEXT, deleted INTEGER DEFAULT 0)",
            "CREATE TABLE data(_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT," +
                " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, " +
                (1..14).joinToString("") { "data$it TEXT, " } + "data15 BLOB)",
            "CREATE VIEW phones AS SELECT d.*, r.contact_id AS contact_id FROM data d JOIN raw_contacts r" +
                " ON d.raw_contact_id = r._id WHERE r.deleted = 0 AND d.mimetype = '$TELEPHONE'",
            "CREATE VIEW contacts AS SELECT *, photo_uri AS photo_thumb_uri FROM (SELECT r.contact_id AS _id," +
                " (SELECT d.data1 FROM data d JOIN raw_contacts x ON d.raw_contact_id = x._id WHERE x.contact_id = r.contact_id" +
                " AND x.deleted = 0 AND d.mimetype = '$NOM' ORDER BY d._id LIMIT 1) AS display_name," +
                " CASE WHEN EXISTS (SELECT 1 FROM data d JOIN raw_contacts x ON d.raw_contact_id = x._id WHERE x.contact_id = r.contact_id" +
                " AND x.deleted = 0 AND d.mimetype = '$PHOTO') THEN 'content://com.android.contacts/contacts/' || r.contact_id || '/photo'" +
                " END AS photo_uri FROM raw_contacts r WHERE r.deleted = 0 GROUP BY r.contact_id)",
            "CREATE VIEW conversations AS SELECT t._id AS _id, t.recipient_ids AS recipient_ids," +
                " (SELECT COUNT(*) FROM sms WHERE thread_id = t._id) + (SELECT COUNT(*) FROM pdu WHERE thread_id = t._id) AS message_count," +
                " MAX(IFNULL((SELECT MAX(date) FROM sms WHERE thread_id = t._id), 0)," +
                " IFNULL((SELECT MAX(date) FROM pdu WHERE thread_id = t._id) * 1000, 0)) AS date," +
                " CASE WHEN EXISTS (SELECT 1 FROM sms WHERE thread_id = t._id AND read = 0)" +
                " OR EXISTS (SELECT 1 FROM pdu WHERE thread_id = t._id AND read = 0) THEN 0 ELSE 1 END AS read" +
                " FROM threads t",
        ).forEach(db::execSQL)
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? {
        val s = uri.pathSegments
        fun table(nom: String, filtre: String? = null, filtreArgs: List<String> = emptyList()): Cursor {
            val sel = listOfNotNull(filtre, selection?.let { "($it)" }).joinToString(" AND ").ifEmpty { null }
            val tous = (filtreArgs + args.orEmpty()).toTypedArray()
            return db.query(nom, projection, sel, tous.takeIf { it.isNotEmpty() }, null, null, sort)
        }
        return when (uri.authority) {
            "sms" -> when {
                s.isEmpty() -> table("sms")
                s.size == 1 && s[0].toLongOrNull() != null -> table("sms", "_id = ?", listOf(s[0]))
                s.size == 1 && s[0] in TYPES -> table("sms", "type = ?", listOf(TYPES[s[0]].toString()))
                else -> null
            }
            "mms" -> when {
                s.isEmpty() -> table("pdu")
                s.size == 1 && s[0].toLongOrNull() != null -> table("pdu", "_id = ?", listOf(s[0]))
                s.size == 2 && s[1] == "part" -> table("part", "mid = ?", listOf(s[0]))
                s.size == 2 && s[1] == "addr" -> table("addr", "msg_id = ?", listOf(s[0]))
                else -> null
            }
            "mms-sms" -> when {
                s.firstOrNull() == "conversations" && s.size == 1 -> table("conversations")
                s.size == 2 && s[0] == "canonical-address" -> table("canonical_addresses", "_id = ?", listOf(s[1]))
                s.firstOrNull() == "threadID" -> MatrixCursor(arrayOf("_id")).apply {
                    addRow(arrayOf<Any>(fil(uri.getQueryParameters("recipient"))))
                }
                else -> null
            }
            "com.android.contacts" -> when {
                s.size == 2 && s[0] == "phone_lookup" -> {
                    val cle = cle(s[1])
                    val c = MatrixCursor(projection ?: arrayOf("display_name", "number"))
                    db.rawQuery("SELECT p.data1, c.display_name FROM phones p JOIN contacts c ON c._id = p.contact_id", null).use { r ->
                        while (r.moveToNext()) if (cle.isNotEmpty() && cle(r.getString(0)) == cle) {
                            c.addRow(c.columnNames.map { if (it == "number") r.getString(0) else if (it == "display_name") r.getString(1) else null })
                            break
                        }
                    }
                    c
                }
                s == listOf("contacts") || s == listOf("raw_contacts") || s == listOf("data") -> table(s[0])
                s == listOf("data", "phones") -> table("phones")
                else -> null
            }
            else -> null
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val v = ContentValues(values ?: ContentValues())
        val s = uri.pathSegments
        val nouvelle: Uri = when (uri.authority) {
            "sms" -> {
                if (s.size == 1) TYPES[s[0]]?.let { if (!v.containsKey("type")) v.put("type", it) }
                if (!v.containsKey("type")) v.put("type", 1)
                if (!v.containsKey("date")) v.put("date", System.currentTimeMillis())
                if (!v.containsKey("read")) v.put("read", if (v.getAsInteger("type") == 1) 0 else 1)
                if (!v.containsKey("thread_id")) v.put("thread_id", fil(listOf(v.getAsString("address").orEmpty())))
                Uri.parse("content://sms/${db.insertOrThrow("sms", null, v)}")
            }
            "mms" -> when {
                s.isEmpty() -> {
                    if (!v.containsKey("msg_box")) v.put("msg_box", 1)
                    if (!v.containsKey("date")) v.put("date", System.currentTimeMillis() / 1000)
                    if (!v.containsKey("read")) v.put("read", if (v.getAsInteger("msg_box") == 1) 0 else 1)
                    Uri.parse("content://mms/${db.insertOrThrow("pdu", null, v)}")
                }
                s.size == 2 && s[1] == "part" -> {
                    v.put("mid", s[0].toLong())
                    Uri.parse("content://mms/part/${db.insertOrThrow("part", null, v)}")
                }
                s.size == 2 && s[1] == "addr" -> {
                    v.put("msg_id", s[0].toLong())
                    Uri.parse("content://mms/${s[0]}/addr/${db.insertOrThrow("addr", null, v)}")
                }
                else -> return null
            }
            "com.android.contacts" -> return when (s) {
                listOf("raw_contacts") -> {
                    val id = db.insertOrThrow("raw_contacts", "contact_id", v)
                    if (!v.containsKey("contact_id")) db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", arrayOf(id))
                    Uri.parse("content://com.android.contacts/raw_contacts/$id")
                }
                listOf("data") -> {
                    val numero = v.getAsString("data1")
                    if (v.getAsString("mimetype") == TELEPHONE && !v.containsKey("data4") && numero?.startsWith("+") == true)
                        v.put("data4", "+" + numero.filter(Char::isDigit))
                    Uri.parse("content://com.android.contacts/data/${db.insertOrThrow("data", null, v)}")
                }
                else -> return null
            }.also { contactsChanges() }
            else -> return null
        }
        context!!.contentResolver.notifyChange(nouvelle, null)
        context!!.contentResolver.notifyChange(Uri.parse("content://mms-sms/"), null)
        return nouvelle
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val s = uri.pathSegments
        if (uri.authority == "com.android.contacts" && s.size == 3 && s[0] == "contacts" && s[2] == "photo") {
            val octets = db.rawQuery("SELECT d.data15 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id" +
                " WHERE r.contact_id = ? AND r.deleted = 0 AND d.mimetype = ? ORDER BY d.is_super_primary DESC, d._id",
                arrayOf(s[1], PHOTO)).use { if (it.moveToFirst()) it.getBlob(0) else null }
                ?: throw java.io.FileNotFoundException(uri.toString())
            // A file of its own for each reader, gone once opened.
            val f = File.createTempFile("photo${s[1]}-", null, context!!.cacheDir).apply { writeBytes(octets) }
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY).also { f.delete() }
        }
        if (uri.authority != "mms" || s.size != 2 || s[0] != "part") return null
        val chemin = db.rawQuery("SELECT _data FROM part WHERE _id = ?", arrayOf(s[1])).use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: throw java.io.FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(chemin), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /** Updates raw contacts or data rows (com.android.contacts); the SMS/MMS stores are not updated. */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val table = uri.pathSegments.singleOrNull()?.takeIf { uri.authority == "com.android.contacts" && it in listOf("raw_contacts", "data") } ?: return 0
        return db.update(table, values, selection, args).also { contactsChanges() }
    }

    /** Deletes data rows, or marks raw contacts deleted (until a sync, as the phone does). */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        if (uri.authority != "com.android.contacts") return 0
        return when (uri.pathSegments) {
            listOf("data") -> db.delete("data", selection, args)
            listOf("raw_contacts") -> db.update("raw_contacts", ContentValues().apply { put("deleted", 1) }, selection, args)
            else -> return 0
        }.also { contactsChanges() }
    }

    override fun getType(uri: Uri): String? = null

    /**
     * Adds a contact of the phone (no account), its name, numbers (mobile) and photo, as the user
     * types it in the phone's Contacts app; returns its contact id.
     */
    fun contact(nom: String, vararg numeros: String, photo: File? = null): Long {
        val cr = context!!.contentResolver
        val brut = cr.insert(Uri.parse("content://com.android.contacts/raw_contacts"), ContentValues())!!.lastPathSegment!!
        fun ligne(mime: String, v: ContentValues.() -> Unit) = cr.insert(Uri.parse("content://com.android.contacts/data"),
            ContentValues().apply { put("raw_contact_id", brut); put("mimetype", mime); v() })
        ligne(NOM) { put("data1", nom) }
        numeros.forEach { n -> ligne(TELEPHONE) { put("data1", n); put("data2", 2) } }
        photo?.let { ligne(PHOTO) { put("is_super_primary", 1); put("data15", it.readBytes()) } }
        return db.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id = ?", arrayOf(brut)).use { it.moveToFirst(); it.getLong(0) }
    }

    /** Tells the observers of the contacts, as the phone does. */
    private fun contactsChanges() =
        context!!.contentResolver.notifyChange(Uri.parse("content://com.android.contacts/contacts"), null)

    /** The thread of exactly these addresses (in any order), made with their canonical ids if new. */
    private fun fil(adresses: List<String>): Long {
        val ids = adresses.filter { it.isNotEmpty() }.map { a ->
            db.rawQuery("SELECT _id FROM canonical_addresses WHERE address = ?", arrayOf(a)).use {
                if (it.moveToFirst()) it.getLong(0) else null
            } ?: db.insert("canonical_addresses", null, ContentValues().apply { put("address", a) })
        }.distinct().sorted().joinToString(" ")
        return db.rawQuery("SELECT _id FROM threads WHERE recipient_ids = ?", arrayOf(ids)).use {
            if (it.moveToFirst()) it.getLong(0) else null
        } ?: db.insert("threads", null, ContentValues().apply { put("recipient_ids", ids) })
    }

    private fun cle(numero: String) = numero.filter(Char::isDigit).takeLast(10)

    companion object {
        /** The SMS folders and their types (Telephony.Sms.TYPE). */
        private val TYPES = mapOf("inbox" to 1, "sent" to 2, "draft" to 3, "outbox" to 4, "failed" to 5, "queued" to 6)

        /** The data rows' MIME types (ContactsContract.CommonDataKinds). */
        private const val NOM = "vnd.android.cursor.item/name"
        private const val TELEPHONE = "vnd.android.cursor.item/phone_v2"
        private const val PHOTO = "vnd.android.cursor.item/photo"
    }
}
