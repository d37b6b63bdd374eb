package ca.dalrilio.android

import android.Manifest
import android.accounts.AccountManager
import android.content.ContentProviderOperation
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.util.Log
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Écriture des noms et photos de contacts dans le carnet du **compte Google**
 * (type `com.google`), pour que les noms apparaissent aussi dans l'application
 * téléphone.
 *
 * Si un contact porte déjà l'un des numéros, il est mis à jour (de préférence
 * son raw contact Google) ; sinon un contact est créé dans le compte Google
 * principal.
 *
 * Tâche de fond : [appliquerRecues] écrit les contacts reçus marqués Google et
 * pas encore appliqués. Au premier passage, les contacts existants sont
 * seulement marqués traités (aucune écriture).
 */
object ContactsGoogle {

    const val TYPE_GOOGLE = "com.google"

    val PERMISSIONS = arrayOf(
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS,
    )

    /** Numéros distincts des conversations [ids], dans l'ordre. */
    fun numeros(ids: List<String>, conv: (String) -> Conv?): List<String> =
        ids.mapNotNull { id ->
            conv(id)?.let { numeroDe(it.id, it.number, it.members.firstOrNull(), it.name) }
        }.distinct()

    /** Premier numéro porté par un contact existant : ce contact (celui au nom
     *  identique à [nom], sinon le plus petit id) ; aucun : création dans [compte]. */
    fun cible(
        numeros: List<String>,
        contacts: List<ContactTel>,
        nom: String,
        compte: String?,
    ): CibleContact {
        if (numeros.isEmpty()) return CibleContact.SansNumero
        // Numbers are tried in order. The first number that matches any contact decides the
        // target, even if a later number matches a contact with the same name.
        for (num in numeros) {
            val cle = Contacts.cle(Contacts.chiffres(num))
            // A contact matches on the exact e164 value or on the key derived from the number's
            // digits.
            val trouves = contacts.filter { ct -> ct.numeros.any { it.e164 == num || it.cle == cle } }
            if (trouves.isNotEmpty()) {
                // Among the matches, the name comparison goes through mots(). Without a match, the
                // smallest id is chosen, so the choice is stable.
                val choisi = trouves.firstOrNull { mots(it.nom) == mots(nom) } ?: trouves.minBy { it.id }
                return CibleContact.Existant(choisi.id, choisi.nom)
            }
        }
        // A new contact gets only the first number. compte may be null, and ecrire then refuses.
        return CibleContact.Nouveau(numeros.first(), compte)
    }

    /** Compte ayant le plus de contacts (à égalité, le premier par nom). */
    fun comptePrincipal(comptes: Map<String, Int>): String? =
        comptes.entries
            .filter { it.key.isNotEmpty() }
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .firstOrNull()?.key

    fun permis(ctx: Context): Boolean =
        PERMISSIONS.all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /** Comptes sous lesquels du carnet existe, avec leur nombre de contacts.
     *  Aucun contact Google → fallback sur les comptes AccountManager (pour
     *  permettre la création d'un premier contact dans un compte Google vide). */
    private fun comptesGoogle(ctx: Context): Map<String, Int> {
        val counts = HashMap<String, Int>()
        ctx.contentResolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts.ACCOUNT_NAME),
            "${ContactsContract.RawContacts.ACCOUNT_TYPE} = ? AND ${ContactsContract.RawContacts.DELETED} = 0",
            arrayOf(TYPE_GOOGLE),
            null,
        )?.use { c ->
            while (c.moveToNext()) c.getString(0)?.let { counts[it] = (counts[it] ?: 0) + 1 }
        }
        // The fallback lists accounts with a count of 0. If AccountManager throws, the map stays
        // empty, no main account exists, and creation is refused.
        if (counts.isEmpty()) {
            runCatching {
                AccountManager.get(ctx).getAccountsByType(TYPE_GOOGLE)
                    .forEach { counts[it.name] = 0 }
            }
        }
        return counts
    }

    fun cibleDe(ctx: Context, ids: List<String>, nom: String): CibleContact {
        val nums = numeros(ids) { Depot.conv(it) }
        if (nums.isEmpty()) return CibleContact.SansNumero
        // If the contacts cannot be read, the list is treated as empty, so the target is always a
        // new contact.
        val contacts = Contacts.lireMaintenant(ctx) ?: emptyList()
        return cible(nums, contacts, nom, comptePrincipal(comptesGoogle(ctx)))
    }

    /**
     * Applique un contact (nom imposé) et, si [photo] est fourni, la photo
     * (chemin d'un fichier local). Retourne `true` si l'écriture s'est faite
     * (ou s'il n'y avait rien à écrire), `false` sinon.
     */
    fun ecrire(
        ctx: Context,
        cible: CibleContact,
        nom: String,
        nomService: String,
        photo: String?,
    ): Boolean {
        // Without both permissions, nothing is queried or written.
        if (!permis(ctx)) return false
        // Fichier illisible ou vide : pas de photo.
        val photoBytes = photo?.let {
            // A photo that cannot be read does not block the write. The contact is written without
            // a photo, and true can still be returned.
            runCatching { File(it).readBytes() }.getOrNull()?.takeIf { b -> b.isNotEmpty() }
        }
        val ops = ArrayList<ContentProviderOperation>()
        val data = ContactsContract.Data.CONTENT_URI

        // Pas de numéro ⇒ pas d'écriture ; nom vide à la création ⇒ nom du service.
        when (cible) {
            is CibleContact.SansNumero -> return false
            is CibleContact.Nouveau -> {
                // Returns before anything is added to ops, so no partial batch is built.
                val compte = cible.compte ?: return false   // pas de compte Google dispo
                ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, TYPE_GOOGLE)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, compte)
                        .build()
                )
                // The back reference 0 points to the raw contact insert. That insert must stay at
                // index 0 of ops.
                ops.add(
                    ContentProviderOperation.newInsert(data)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                        )
                        .withValue(
                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                            nom.ifEmpty { nomService }
                        )
                        .build()
                )
                ops.add(
                    ContentProviderOperation.newInsert(data)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                        )
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, cible.numero)
                        .withValue(
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                        )
                        .build()
                )
                // Photo à la création : insérée dans la MÊME batch.
                if (photoBytes != null) {
                    ops.add(
                        ContentProviderOperation.newInsert(data)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                            )
                            .withValue(ContactsContract.Data.IS_PRIMARY, 1)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photoBytes)
                            .build()
                    )
                }
            }
            is CibleContact.Existant -> {
                // On cible le raw contact : préférer celui du compte Google,
                // sinon le premier actif.
                val brut = contactBrut(ctx, cible.contactId) ?: return false
                // An empty name on an existing contact writes no name row.
                if (nom.isNotEmpty()) {
                    val nameRow = ligneDe(
                        ctx, brut, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    ops.add(
                        if (nameRow != null)
                            ContentProviderOperation.newUpdate(data)
                                .withSelection("${ContactsContract.Data._ID} = ?", arrayOf(nameRow.toString()))
                                // écrit le nom affiché et efface les champs structurés
                                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, nom)
                                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, null)
                                .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, null)
                                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, null)
                                .withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, null)
                                .withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, null)
                                .build()
                        else
                            ContentProviderOperation.newInsert(data)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, brut)
                                .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, nom)
                                .build()
                    )
                }
                if (photoBytes != null) {
                    val photoRow = ligneDe(
                        ctx, brut, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    ops.add(
                        if (photoRow != null)
                            ContentProviderOperation.newUpdate(data)
                                .withSelection("${ContactsContract.Data._ID} = ?", arrayOf(photoRow.toString()))
                                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photoBytes)
                                .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                                .build()
                        else
                            ContentProviderOperation.newInsert(data)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, brut)
                                .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.Data.IS_PRIMARY, 1)
                                .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photoBytes)
                                .build()
                    )
                }
            }
        }

        // Reached for an existing contact with an empty name and no photo. Returning true lets the
        // caller record the signature.
        if (ops.isEmpty()) return true   // rien à écrire ≠ échec
        return try {
            ctx.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            // The contacts are re-read only after a successful batch.
            Contacts.relire()
            true
        } catch (t: Exception) {
            // Seul le type de l'exception est journalisé.
            Log.w("dalrilio", "Contacts Google : écriture impossible (${t.javaClass.simpleName})")
            false
        }
    }

    /** raw_contact_id du raw contact **du compte Google** pour ce contact ;
     *  à défaut le premier raw contact actif. */
    private fun contactBrut(ctx: Context, contactId: Long): Long? {
        var google: Long? = null
        var first: Long? = null
        ctx.contentResolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_TYPE),
            "${ContactsContract.RawContacts.CONTACT_ID} = ? AND ${ContactsContract.RawContacts.DELETED} = 0",
            arrayOf(contactId.toString()),
            "${ContactsContract.RawContacts._ID}",
        )?.use { c ->
            while (c.moveToNext()) {
                // Rows come sorted by _ID, so first is the lowest active raw contact id.
                val id = c.getLong(0)
                if (first == null) first = id
                // The first Google raw contact wins over earlier raw contacts from other accounts.
                if (google == null && c.getString(1) == TYPE_GOOGLE) google = id
            }
        }
        // Null when the contact has no active raw contact. ecrire then returns false.
        return google ?: first
    }

    /** Id de la ligne data d'un type MIME donné pour ce raw contact (null si absente). */
    private fun ligneDe(ctx: Context, brut: Long, mime: String): Long? {
        ctx.contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data._ID),
            "${ContactsContract.Data.RAW_CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ?",
            arrayOf(brut.toString(), mime),
            null,
        )?.use { if (it.moveToFirst()) return it.getLong(0) }
        return null
    }

    // ------------------------------------------------------------------
    //  Tâche de fond : application des noms/photos reçus aux contacts Google
    // ------------------------------------------------------------------

    private const val PREFS = "contacts_google"
    /**
     * Holds signature strings from signature(), not keys.
     */
    private const val CLE_APPLIQUEES = "appliquees"   // empreintes déjà appliquées
    private const val CLE_INIT = "init"               // amorçage fait

    /**
     * A single thread runs the passes one at a time, in submission order.
     */
    private val fil: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "contacts-google")
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Empreinte d'une attribution : changer nom OU photo ⇒ nouvelle empreinte ⇒ retraitée. */
    fun signature(cle: String, c: ContactPerso): String = "$cle\u0001${c.nom}\u0001${c.photo}"

    /** Entrées de [perso] dont l'empreinte n'a PAS encore été appliquée (pure, testable).
     *  Ne retient que les contacts marqués **Google**. */
    fun aAppliquer(
        perso: Map<String, ContactPerso>,
        appliquees: Set<String>,
    ): List<Pair<String, ContactPerso>> = perso
        .filter { (cle, c) -> c.google && signature(cle, c) !in appliquees }
        .map { it.key to it.value }

    /** Membres du groupe dont relève [cle], [cle] en tête. */
    fun groupeDe(cle: String, personnes: List<Personne>): List<String> {
        // A key that belongs to no person forms a group of its own. Example: cle "b" with convs
        // [a, b, c] gives [b, a, c].
        val groupe = personnes.firstOrNull { cle in it.convs }?.convs ?: listOf(cle)
        return listOf(cle) + groupe.filter { it != cle }
    }

    /** Marque une attribution manuelle comme « déjà traitée » pour que la tâche de
     *  fond ne la réécrive pas. */
    fun noterAppliquee(ctx: Context, cle: String, c: ContactPerso) {
        val p = prefs(ctx)
        synchronized(this) {
            // `+` builds a new set, so the instance returned by getStringSet is not modified.
            val set = (p.getStringSet(CLE_APPLIQUEES, emptySet()) ?: emptySet()) + signature(cle, c)
            // Setting the init flag here means that if a manual attribution comes before the first
            // background pass, that pass writes the pending entries instead of only recording them.
            p.edit().putStringSet(CLE_APPLIQUEES, set).putBoolean(CLE_INIT, true).apply()
        }
    }

    /**
     * Tâche de fond : applique sur le carnet Google les contacts de [perso] jamais
     * appliqués, au contact existant portant l'un des numéros du groupe, ou à un
     * nouveau contact. Au premier passage, amorce sans rien écrire.
     */
    fun appliquerRecues(ctx: Context, perso: Map<String, ContactPerso>) {
        // The background task holds the application context, not the caller's context.
        val app = ctx.applicationContext
        if (!permis(app)) return   // pas de contact touché sans la permission
        val personnes = Marques.personnes   // lu sur le thread appelant
        fil.execute {
            val p = prefs(app)
            // Copied into a mutable set. Signatures are added only for entries that were written
            // successfully or recorded during seeding.
            val appliquees = (p.getStringSet(CLE_APPLIQUEES, emptySet()) ?: emptySet()).toMutableSet()
            val jobs = aAppliquer(perso, appliquees)
            // On the first pass every pending Google-marked entry is only recorded, never written.
            // Entries present before that pass reach the address book only after their name or
            // photo changes.
            if (!p.getBoolean(CLE_INIT, false)) {   // premier passage : amorce, sans écrire
                jobs.forEach { (cle, c) -> appliquees += signature(cle, c) }
                synchronized(this@ContactsGoogle) {
                    val actuelles = p.getStringSet(CLE_APPLIQUEES, emptySet()) ?: emptySet()
                    p.edit().putStringSet(CLE_APPLIQUEES, actuelles + appliquees).putBoolean(CLE_INIT, true).apply()
                }
                return@execute
            }
            for ((cle, c) in jobs) {
                val membres = groupeDe(cle, personnes)
                // Takes the first non-empty conversation name in group order, with cle first.
                val nomService = membres.firstNotNullOfOrNull { m ->
                    Depot.conv(m)?.name?.takeIf { it.isNotEmpty() }
                } ?: continue   // aucun nom de service : on attend
                val nomEffectif = c.nom.ifEmpty { nomService }
                // nomEffectif is used only to choose between several contacts that share a number.
                when (val cible = cibleDe(app, membres, nomEffectif)) {
                    is CibleContact.SansNumero -> continue   // pas de numéro : on attend
                    else -> {
                        // The stored photo value is resolved to a local file path through
                        // ContactsPerso.photoLocale.
                        val photo = c.photo.takeIf { it.isNotEmpty() }?.let { ContactsPerso.photoLocale(it) }
                        // photo attendue mais pas encore disponible localement : on attend
                        if (c.photo.isNotEmpty() && photo == null) continue
                        // Passes c.nom rather than nomEffectif. An empty name leaves an existing
                        // contact's name untouched, and on creation ecrire falls back to
                        // nomService. A false result records nothing, so the entry is retried.
                        if (ecrire(app, cible, c.nom, nomService, photo))
                            appliquees += signature(cle, c)
                    }
                }
            }
            // Saved even when nothing was written. Entries skipped with continue have no
            // signature, so the next call retries them.
            synchronized(this@ContactsGoogle) {
                val actuelles = p.getStringSet(CLE_APPLIQUEES, emptySet()) ?: emptySet()
                p.edit().putStringSet(CLE_APPLIQUEES, actuelles + appliquees).apply()
            }
        }
    }
}
