// Stand-in for the phone's contacts provider (authority com.android.contacts), written from Contacts.kt's queries: the contacts with their photos, and their phone numbers.
package ca.dalrilio.telephone

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.robolectric.Robolectric
import java.io.File

/**
 * Answers, in memory:
 *  - content://com.android.contacts/contacts : _id, display_name, photo_thumb_uri, photo_uri
 *    (content://com.android.contacts/contacts/<id>/photo when the contact has a photo);
 *  - content://com.android.contacts/data/phones : contact_id, data1 (the number as typed),
 *    data4 (normalized: "+" and its digits when typed with "+"), data2 (type, 2 = mobile);
 *  - openFile of a contact's photo URI: the file given with [contact].
 * Other paths answer nothing. Registered by [installer]; contacts are added with [contact].
 */
class ContactsFournisseur : ContentProvider() {
    private class Fiche(val id: Long, val nom: String, val numeros: List<String>, val photo: File?)

    private val fiches = mutableListOf<Fiche>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? {
        val s = uri.pathSegments
        val colonnes = projection ?: return null
        val c = MatrixCursor(colonnes)
        when (s) {
            listOf("contacts") -> fiches.sortedBy { it.nom }.forEach { f ->
                val photo = f.photo?.let { "content://com.android.contacts/contacts/${f.id}/photo" }
                c.addRow(colonnes.map {
                    when (it) { "_id" -> f.id; "display_name" -> f.nom; "photo_thumb_uri", "photo_uri" -> photo; else -> null }
                })
            }
            listOf("data", "phones") -> fiches.forEach { f ->
                f.numeros.forEach { n ->
                    val normal = if (n.startsWith("+")) "+" + n.filter(Char::isDigit) else null
                    c.addRow(colonnes.map {
                        when (it) { "contact_id" -> f.id; "data1" -> n; "data4" -> normal; "data2" -> 2; else -> null }
                    })
                }
            }
            else -> return null
        }
        return c
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val s = uri.pathSegments
        val f = fiches.firstOrNull { s.size == 3 && s[0] == "contacts" && s[2] == "photo" && it.id.toString() == s[1] }
        val photo = f?.photo ?: throw java.io.FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /** Adds a contact (ids 1, 2, ...) and tells the observers of the contacts, as the phone does. */
    fun contact(nom: String, vararg numeros: String, photo: File? = null): Long {
        val id = fiches.size + 1L
        fiches += Fiche(id, nom, numeros.toList(), photo)
        context!!.contentResolver.notifyChange(Uri.parse("content://com.android.contacts/contacts"), null)
        return id
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null

    companion object {
        /** Registers the phone's contacts in the host (Robolectric). */
        fun installer(): ContactsFournisseur {
            val info = ProviderInfo().apply { authority = "com.android.contacts" }
            return Robolectric.buildContentProvider(ContactsFournisseur::class.java).create(info).get()
        }
    }
}
