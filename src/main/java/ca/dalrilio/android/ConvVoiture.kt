/*
 * Builds Android for Cars messaging content from stored conversations: avatar bitmaps and icons,
 * the recent inbox list, conversation items with their messages, reply and read callbacks, and
 * grid tiles. image renders an avatar and caches it in a shared LRU map. icone wraps that bitmap,
 * and both item and visage use icone. item joins the display name, the messages built by
 * messages() and the callbacks from rappels, which run store updates through
 * AutoRecepteur.quandPret. limite reads a content limit from the host, with a fallback.
 */
package ca.dalrilio.android

import android.content.Context
import android.graphics.Bitmap
import androidx.car.app.CarContext
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.messaging.model.CarMessage
import androidx.car.app.messaging.model.ConversationCallback
import androidx.car.app.messaging.model.ConversationItem
import androidx.car.app.model.CarIcon
import androidx.car.app.model.CarText
import androidx.car.app.model.GridItem
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import ca.dalrilio.android.ui.P

object ConvVoiture {

    const val MAX_MESSAGES = 5

    /**
     * A new Person is built on every read, always with the key "moi".
     */
    val moi: Person
        get() = Person.Builder().setName(t("Moi")).setKey("moi").build()

    fun image(ctx: Context, c: Conv): Bitmap? {
        val groupe = RegroupementAuto.groupe(c)
        // A grouped conversation returns before the cache is consulted. Otherwise the first
        // non-null source among the personal photo, the contact photo and the stored avatar is
        // used.
        if (groupe != null) return imageGroupe(groupe, P.ega)
        val src = photoPerso(c) ?: Contacts.photoPour(c, true)
            ?: Depot.avatarDe(c)
        // Cache des avatars rendus : la clé comprend la photo, une nouvelle photo donne donc une nouvelle entrée.
        val cle = c.id + '|' + src
        // containsKey is used rather than a null check, so a cached null also counts as a hit and
        // a conversation without an avatar is not rendered again.
        synchronized(images) { if (images.containsKey(cle)) return images[cle] }
        // The round mosaic is the fallback only for group conversations, and only when avatarRond
        // returns null.
        val bmp = avatarRond(ctx, src)
            ?: if (c.group) mosaiqueRonde(ctx, Depot.mosaiques[c.id]) else null
        synchronized(images) { images[cle] = bmp }
        return bmp
    }

    // LRU borné des avatars rendus (60 entrées)
    private val images = object : LinkedHashMap<String, android.graphics.Bitmap?>(32, 0.75f, true) {
        // This runs after each put. Because the constructor's third argument orders entries by
        // access, the 61st entry evicts the least recently read one.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, android.graphics.Bitmap?>?): Boolean = size > 60
    }

    fun icone(ctx: Context, c: Conv): CarIcon? {
        val bmp = image(ctx, c)
        return if (bmp != null) CarIcon.Builder(IconCompat.createWithBitmap(bmp)).build() else null
    }

    fun recentes(): List<Conv> {
        // Keeps inbox conversations that are not promotions, newest first, since b is compared to
        // a.
        return Depot.boite
            .filter { c -> dansBoiteDeReception(c) && !RegroupementAuto.promo(c) }
            .sortedWith(java.util.Comparator { a, b -> b.time.compareTo(a.time) })
    }

    fun dernierRecu(): Conv? {
        val candidats = recentes().filter { notificationPermise(it.id) }
        // Prefers the newest unread conversation not sent by me, otherwise the newest one not from
        // me. Only conversations whose notifications are allowed count, and the result is null if
        // none remain.
        return candidats.firstOrNull { it.unread && !it.fromMe } ?: candidats.firstOrNull { !it.fromMe }
    }

    fun visages(): List<Conv> {
        // Favourites are used only when the head set is empty. Private, spam and unknown ids and
        // large conversations are dropped, and order is kept.
        val head = Marques.head.toList().ifEmpty { Marques.favoris.toList() }
        return head
            .filter { id -> !Marques.estPrivee(id) && !Marques.estSpam(id) }
            .mapNotNull { Depot.conv(it) }
            .filter { !it.large }
    }

    fun messages(c: Conv, moi: Person): List<CarMessage> {
        val nom = nomAffiche(c).ifEmpty { Service.de(c.id).court }
        val senderDe = fun(m: Msg): Person = when {
            m.fromMe -> moi
            else -> {
                // The key falls back to the name, so two senders with the same name and no id
                // share one key.
                val n = if (c.group && m.sender.isNotEmpty()) m.sender else nom
                Person.Builder().setName(n).setKey(m.senderId.ifEmpty { n }).build()
            }
        }
        // Local messages and messages with an empty preview are dropped before the cut, so 8
        // eligible messages yield the last 5.
        val recents = Depot.messages[c.id].orEmpty().filter { !it.local && it.apercu().isNotEmpty() }.takeLast(MAX_MESSAGES)
        if (recents.isEmpty()) {
            val apercu = traduirePont(c.preview).ifEmpty { "…" }
            val sender = if (c.fromMe) moi else Person.Builder().setName(nom).setKey(nom).build()
            return listOf(CarMessage.Builder()
                .setSender(sender)
                .setBody(CarText.create(apercu))
                .setReceivedTimeEpochMillis(c.time)
                .setRead(!c.unread || c.fromMe)
                .build())
        }
        // Les messages antérieurs à mon dernier message comptent comme lus.
        val derMoi = recents.indexOfLast { it.fromMe }
        return recents.mapIndexed { i, m ->
            CarMessage.Builder()
                .setSender(senderDe(m))
                .setBody(CarText.create(traduirePont(m.apercu(), m.kind == "admin")))
                .setReceivedTimeEpochMillis(m.time)
                .setRead(m.fromMe || !c.unread || i < derMoi)
                .build()
        }
    }

    fun item(ctx: Context, c: Conv): ConversationItem {
        // Read once so that the item and its messages share the same Person.
        val moi = this.moi
        val ci = ConversationItem.Builder(
            c.id,
            CarText.create(nomAffiche(c).ifEmpty { Service.de(c.id).court }),
            moi,
            messages(c, moi),
            rappels(ctx, c.id)
        ).setGroupConversation(c.group)
        icone(ctx, c)?.let { ci.setIcon(it) }
        return ci.build()
    }

    fun rappels(ctx: Context, id: String): ConversationCallback = object : ConversationCallback {
        override fun onMarkAsRead() {
            AutoRecepteur.quandPret(ctx, id) {
                Depot.marquerLu(id)
            }
            // Removed right away, outside the quandPret block.
            NotifAuto.retirer(ctx, id)
        }

        override fun onTextReply(replyText: String) {
            val texte = replyText.trim()
            // A blank reply sends nothing and leaves the notification in place.
            if (texte.isEmpty()) return
            AutoRecepteur.quandPret(ctx, id) {
                Depot.envoyer(id, texte)
                // Répondre vaut lecture.
                Depot.marquerLu(id)
            }
            NotifAuto.retirer(ctx, id)
        }
    }

    fun visage(ctx: Context, c: Conv, ouvrir: () -> Unit): GridItem {
        val icon = icone(ctx, c) ?: CarIcon.Builder(IconCompat.createWithResource(ctx, R.drawable.ic_visages)).build()
        val b = GridItem.Builder()
            .setTitle(nomAffiche(c).ifEmpty { Service.de(c.id).court })
            .setImage(icon, GridItem.IMAGE_TYPE_LARGE)
            .setOnClickListener { ouvrir() }
        // The "Nouveau" label is shown only on unread conversations.
        if (c.unread) b.setText(t("Nouveau"))
        return b.build()
    }

    fun limite(ctx: CarContext, type: Int, defaut: Int): Int {
        return try {
            ctx.getCarService(ConstraintManager::class.java).getContentLimit(type)
        } catch (e: Exception) {
            defaut
        }
    }
}
