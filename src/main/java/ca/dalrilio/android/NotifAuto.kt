package ca.dalrilio.android

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput

/**
 * Conserve les conversations ouvertes et construit les actions d'une notification Android Auto.
 */
object NotifAuto {
    private class Courante(val builder: NotificationCompat.Builder, val style: NotificationCompat.MessagingStyle)
    /** Garde seulement un petit nombre de conversations récentes car MessagingStyle garde les messages en mémoire. */
    private val courantes = object : LinkedHashMap<String, Courante>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Courante>?) = size > 40
    }
    const val ACTION_REPONDRE = "ca.dalrilio.REPONDRE"
    const val ACTION_LU = "ca.dalrilio.LU"
    const val CLE_REPONSE = "reponse"
    const val EXTRA_CONV = "conv"

    /** Accepte une réponse seulement pour une conversation ni en lecture seule, ni d'annonce, ni grande. */
    fun peutRepondre(c: Conv?) = c == null || (!c.readOnly && !c.announce && !c.large)

    /** Écarte de la voiture les grandes conversations, les promotions et les expéditeurs marqués comme spam. */
    fun pourVoiture(c: Conv?) = (c == null || !c.large) && !RegroupementAuto.promo(c) && (c == null || !Marques.estSpam(c.id))

    /**
     * The per-conversation data URI keeps Intents distinct under filterEquals, so request code 0
     * with FLAG_UPDATE_CURRENT never overwrites another conversation's extras; the action in the
     * fragment separates reply from read.
     */
    private fun intention(ctx: Context, action: String, conv: String) = Intent(ctx, AutoRecepteur::class.java)
        .setAction(action).setData(Uri.fromParts("dalrilio", conv, action)).putExtra(EXTRA_CONV, conv)

    /** Fournit la réponse vocale système que l'hôte remet à l'application comme saisie normale. */
    fun actionRepondre(ctx: Context, conv: String): NotificationCompat.Action {
        // From API 31 mutability must be explicit, and the reply needs a mutable intent so the
        // system can fill in the RemoteInput text.
        val drapeaux = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        val pi = PendingIntent.getBroadcast(ctx, 0, intention(ctx, ACTION_REPONDRE, conv), drapeaux)
        val entree = RemoteInput.Builder(CLE_REPONSE).setLabel(t("Répondre")).build()
        return NotificationCompat.Action.Builder(R.drawable.ic_notif, t("Répondre"), pi)
            .addRemoteInput(entree).setAllowGeneratedReplies(true).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false).build()
    }

    /** Action qui marque la conversation comme lue. */
    fun actionLu(ctx: Context, conv: String): NotificationCompat.Action {
        // Nothing is filled in for this action, so the intent stays immutable.
        val pi = PendingIntent.getBroadcast(ctx, 0, intention(ctx, ACTION_LU, conv),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Action.Builder(R.drawable.ic_notif, t("Marquer comme lu"), pi)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ).setShowsUserInterface(false).build()
    }

    /** Ajoute les actions de réponse et de lecture destinées à la voiture. */
    fun equiper(ctx: Context, b: NotificationCompat.Builder, conv: Conv?, id: String): NotificationCompat.Builder = b.apply {
        // Returns the builder unchanged, with neither action.
        if (!pourVoiture(conv)) return this
        if (peutRepondre(conv)) addAction(actionRepondre(ctx, id))
        // Invisible actions get no button in the phone's notification.
        addInvisibleAction(actionLu(ctx, id))
    }

    /** Reprend le style gardé si sa notification est encore affichée, sinon en crée un nouveau. */
    fun style(ctx: Context, conv: String, neuf: () -> NotificationCompat.MessagingStyle): NotificationCompat.MessagingStyle {
        val connue = synchronized(courantes) { courantes[conv] }
        // A kept style is reused only while its notification is shown, so a dismissed conversation
        // never brings back old messages.
        return if (connue != null && affichee(ctx, conv)) {
            // Cette limite évite de garder infiniment tous les messages d'une longue conversation.
            val plein = connue.style.messages
            // Trims to MAX_MESSAGES - 1, e.g. 10 becomes 9, leaving room for the message the
            // caller adds.
            while (plein.size >= MAX_MESSAGES) plein.removeAt(0)
            connue.style
        }
        else neuf()
    }

    fun noter(conv: String, builder: NotificationCompat.Builder, style: NotificationCompat.MessagingStyle) {
        synchronized(courantes) { courantes[conv] = Courante(builder, style) }
    }

    fun oublier(conv: String) {
        synchronized(courantes) { courantes.remove(conv) }
    }

    /**
     * Any failure counts as not shown, so a fresh style is built.
     */
    private fun affichee(ctx: Context, conv: String): Boolean = try {
        val id = PontService.idNotification(conv)
        ctx.getSystemService(NotificationManager::class.java).activeNotifications.any { it.id == id }
    } catch (_: Exception) { false }

    private const val MAX_MESSAGES = 10

    /** Ajoute la réponse envoyée au style et republie la notification en silence. */
    fun ajouterReponse(ctx: Context, conv: String, texte: String?) {
        val nm = NotificationManagerCompat.from(ctx)
        val id = PontService.idNotification(conv)
        val courante = synchronized(courantes) { courantes[conv] }
        // Without a kept builder the notification is cancelled rather than rebuilt empty.
        if (courante == null) { nm.cancel(id); return }
        if (!texte.isNullOrBlank()) {
            val plein = courante.style.messages
            // Limite l'historique gardé dans MessagingStyle.
            while (plein.size >= MAX_MESSAGES) plein.removeAt(0)
            courante.style.addMessage(texte, System.currentTimeMillis(), null as Person?)
        }
        // If posting throws SecurityException, the update is dropped.
        try { nm.notify(id, courante.builder.setStyle(courante.style).setOnlyAlertOnce(true).setSilent(true).setWhen(System.currentTimeMillis()).build()) }
        catch (_: SecurityException) {}
    }

    fun retirer(ctx: Context, conv: String) {
        oublier(conv)
        NotificationManagerCompat.from(ctx).cancel(PontService.idNotification(conv))
    }
}
