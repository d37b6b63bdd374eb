// Stand-in for the phone around the app: its SMS/MMS and contacts store (FournisseurTelephone, registered in Robolectric), the framework that files arriving SMS/MMS there, and the radio behind SmsManager.
package ca.dalrilio.telephone

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Binder
import android.provider.Telephony
import android.telephony.SmsManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import com.android.internal.telephony.ISms
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSmsManager
import java.io.File

/** One part of an MMS: its type, its name and its bytes. */
class PartieMms(val mime: String, val nom: String, val octets: ByteArray)

object Telephone {
    /**
     * Registers the phone's store under the authorities sms, mms, mms-sms and com.android.contacts
     * (the phone's contacts), and gives the phone its SMS hardware and telephony's SMS service "isms" (without
     * them, getSystemService(SmsManager) is null and SmsManager.divideMessage throws): one SIM, id 1,
     * SMS over the radio (no IMS).
     */
    fun installer(app: Application): FournisseurTelephone {
        shadowOf(app.packageManager).setSystemFeature("android.hardware.telephony.messaging", true)
        ShadowServiceManager.addBinderService("isms", ISms::class.java, object : ISms.Default() {
            private val lien = Binder()
            override fun asBinder() = lien
            override fun getPreferredSmsSubscription() = 1
        })
        val info = ProviderInfo().apply { authority = "sms;mms;mms-sms;com.android.contacts" }
        return Robolectric.buildContentProvider(FournisseurTelephone::class.java).create(info).get()
    }

    /** The thread of these addresses, as an app asks for it. */
    fun fil(ctx: Context, vararg adresses: String): Long =
        Telephony.Threads.getOrCreateThreadId(ctx, adresses.toSet())

    /** An SMS filed in the store: received from [adresse] (type 1) or sent to it (type 2). */
    fun sms(ctx: Context, adresse: String, texte: String, recu: Boolean = true, date: Long = System.currentTimeMillis()): Long {
        val v = ContentValues().apply {
            put("address", adresse); put("body", texte); put("date", date)
        }
        val uri = ctx.contentResolver.insert(Uri.parse(if (recu) "content://sms/inbox" else "content://sms/sent"), v)!!
        return uri.lastPathSegment!!.toLong()
    }

    /**
     * An MMS filed in the store in the thread of [adresses]: box 1 (received, from [de]) or 2 (sent),
     * with its SMIL presentation, its text and its [parties] (files written under the app's cache).
     */
    fun mms(
        ctx: Context, adresses: List<String>, de: String?, texte: String, parties: List<PartieMms>,
        boite: Int = 1, dateSec: Long = System.currentTimeMillis() / 1000,
    ): Long {
        val cr = ctx.contentResolver
        val fil = fil(ctx, *adresses.toTypedArray())
        val id = cr.insert(Uri.parse("content://mms"), ContentValues().apply {
            put("thread_id", fil); put("date", dateSec); put("msg_box", boite)
        })!!.lastPathSegment!!.toLong()
        fun partie(v: ContentValues) = cr.insert(Uri.parse("content://mms/$id/part"), v)
        partie(ContentValues().apply { put("ct", "application/smil"); put("name", "smil.xml"); put("text", "<smil/>") })
        if (texte.isNotEmpty()) partie(ContentValues().apply { put("ct", "text/plain"); put("text", texte) })
        val dossier = File(ctx.cacheDir, "telephone/mms$id").apply { mkdirs() }
        parties.forEachIndexed { i, p ->
            val f = File(dossier, "$i").apply { writeBytes(p.octets) }
            partie(ContentValues().apply {
                put("ct", p.mime); put("cl", "partie$i"); put("_data", f.path)
                if (p.nom.isNotEmpty()) put("name", p.nom)
            })
        }
        (adresses.filter { it != de }.map { it to 151 } + listOfNotNull(de?.let { it to 137 })).forEach { (a, t) ->
            cr.insert(Uri.parse("content://mms/$id/addr"), ContentValues().apply { put("address", a); put("type", t) })
        }
        return id
    }

    /**
     * The radio: sends what the app last handed to SmsManager (Robolectric records it), files it
     * in the store as the framework does for an app that is not the default SMS app (type 2 sent,
     * or 5 failed when [ok] is false), then fires the app's "sent" PendingIntents with the result.
     * Returns the send, or null when nothing waits.
     */
    fun radio(ctx: Context, ok: Boolean = true): ShadowSmsManager.TextMultipartParams? {
        val gestionnaire = shadowOf(ctx.getSystemService(SmsManager::class.java))
        val envoi = gestionnaire.lastSentMultipartTextMessageParams ?: return null
        gestionnaire.clearLastSentMultipartTextMessageParams()
        ctx.contentResolver.insert(Uri.parse("content://sms"), ContentValues().apply {
            put("address", envoi.destinationAddress); put("body", envoi.parts.joinToString(""))
            put("type", if (ok) 2 else 5); put("date", System.currentTimeMillis())
        })
        val code = if (ok) Activity.RESULT_OK else SmsManager.RESULT_ERROR_GENERIC_FAILURE
        envoi.sentIntents.orEmpty().forEach { it?.send(ctx, code, null) }
        return envoi
    }
}
