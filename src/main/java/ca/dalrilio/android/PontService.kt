/*
 * Runs a foreground service that keeps the process alive while Depot holds its connections, and
 * turns incoming messages into notifications. onCreate creates the channels, enters the
 * foreground, registers two callbacks on Depot (notifier for messages, surChangementMode for mode
 * changes), starts Depot and then refreshes the ongoing notification. onDestroy clears both
 * callbacks. The ongoing notification's Quitter action sends ACTION_ARRETER back to
 * onStartCommand, which stops Depot and the service. Message notifications are keyed per
 * conversation, so a new message replaces the previous one instead of stacking.
 */
package ca.dalrilio.android

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.content.LocusIdCompat
import androidx.core.graphics.drawable.IconCompat
import ca.dalrilio.android.ui.P

/**
 * Service de premier plan : garde le processus vivant pendant que [Depot] tient
 * les connexions, et affiche les notifications de message.
 */
class PontService : android.app.Service() {

    companion object {
        const val ACTION_ARRETER = "ca.dalrilio.ARRETER"
        /**
         * Used by both startForeground and rafraichir, so a refresh replaces the foreground
         * notification rather than adding a second one.
         */
        const val ID_SERVICE = 1
        const val CANAL_SERVICE = "service"
        const val CANAL_MESSAGES = "messages"

        /** Id stable de la notification d'une conversation. */
        fun idNotification(conv: String): Int =
            (conv.hashCode() and 0x7fffffff) % 1_000_000 + 1000

        /**
         * Runs on every onCreate; creating a channel whose id already exists does not duplicate
         * it. The service channel is minimal importance with no badge, and the messages channel is
         * high importance.
         */
        fun canaux(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(CANAL_SERVICE, t("Dalrilio en marche"),
                    NotificationManager.IMPORTANCE_MIN).apply {
                    description =
                        t("Garde la connexion à Google Messages, Messenger et Instagram (ou à ton serveur Dalrilio).")
                    setShowBadge(false)
                })
            nm.createNotificationChannel(
                NotificationChannel(CANAL_MESSAGES, t("Nouveaux messages"),
                    NotificationManager.IMPORTANCE_HIGH))
        }

        /**
         * startForegroundService obliges the service to call startForeground shortly after
         * starting, which onCreate does first.
         */
        fun lancer(ctx: Context) =
            ContextCompat.startForegroundService(ctx, Intent(ctx, PontService::class.java))
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        canaux(this)
        // From API 34 a foreground service must declare a type; older versions accept 0.
        val type = if (Build.VERSION.SDK_INT >= 34)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING else 0
        ServiceCompat.startForeground(this, ID_SERVICE, notificationService(), type)
        // The callbacks are registered before demarrer so that events raised during startup
        // already reach this service.
        Depot.notifier = { m, conv -> notifier(m, conv) }
        Depot.surChangementMode = { rafraichir() }
        Depot.demarrer(this)
        // Called after demarrer so the text reflects Depot.serveur once it is set.
        rafraichir()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only the Quitter action carries this action. Returning START_NOT_STICKY keeps the system
        // from recreating the service after a deliberate stop.
        if (intent?.action == ACTION_ARRETER) {
            Depot.arreter()
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // START_STICKY asks the system to restart the service if it kills the process; onCreate
        // then sets everything up again.
        return START_STICKY
    }

    override fun onDestroy() {
        // Nulled so Depot keeps no reference to a destroyed service.
        Depot.notifier = null
        Depot.surChangementMode = null
        super.onDestroy()
    }

    /**
     * notify throws SecurityException when the notification permission is denied; the refresh is
     * then skipped.
     */
    private fun rafraichir() {
        try {
            NotificationManagerCompat.from(this).notify(ID_SERVICE, notificationService())
        } catch (_: SecurityException) {
        }
    }

    // Intent qui rouvre l'app, avec un identifiant stable par conversation.
    private fun ouvrir(conv: String?): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Without a conversation the request code is 0. Otherwise it is the conversation's
        // hashCode, so each conversation gets its own PendingIntent, and FLAG_UPDATE_CURRENT
        // refreshes its extra.
        var id = 0
        if (conv != null) { intent.putExtra("conv", conv); id = conv.hashCode() }
        return PendingIntent.getActivity(
            this, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /** Notification discrète et silencieuse tant que le service est en marche. */
    private fun notificationService(): Notification {
        // Request code 1 keeps this stop intent apart from the activity intents built by ouvrir.
        val stop = PendingIntent.getService(
            this, 1,
            Intent(this, PontService::class.java).setAction(ACTION_ARRETER),
            PendingIntent.FLAG_IMMUTABLE)
        // Shows the server address when Depot.serveur is set, and a generic text otherwise.
        val texte = Depot.serveur?.let { "${t("Connecté à ton serveur Dalrilio")} (${it.adresse})" }
            ?: t("Connecté à tes messageries")
        return NotificationCompat.Builder(this, CANAL_SERVICE)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle("Dalrilio")
            .setContentText(texte)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(ouvrir(null))
            .addAction(0, t("Quitter"), stop)
            .build()
    }

    // Une notification par conversation : identifiée par l'id de conv (replace, n'empile pas).
    private fun notifier(m: Msg, conv: Conv?) {
        // From API 33, posting needs POST_NOTIFICATIONS; the message is then dropped silently.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            return
        // The title falls back in order: a non-empty display name, then the sender, then the
        // service's short name for the conversation.
        val nom = (conv?.let { c -> nomAffiche(c)?.takeIf { it.isNotEmpty() } }
            ?: m.sender.ifEmpty { Service.de(m.conv).court })
        // Pour un groupe, le texte est préfixé par l'auteur ; pour un contact, message nu
        // (le nom est déjà le titre).
        val auteurCourant = if (conv != null && conv.group && m.sender.isNotEmpty())
            "${m.sender}${t(" : ")}${traduirePont(m.apercu(), m.kind == "admin")}"
        else traduirePont(m.apercu(), m.kind == "admin")

        // Photo : celle choisie par l'utilisateur, puis celle du contact, puis l'avatar connu.
        val avatar: String? = (conv?.let { photoPerso(it) ?: Contacts.photoPour(it, true) ?: Depot.avatarDe(it) }
            ?: Depot.avatars[m.conv])
        // Image : celle du regroupement auto, sinon l'avatar en rond, sinon pour un groupe
        // la mosaïque de ses membres.
        val image: Bitmap? = (if (conv != null) RegroupementAuto.groupe(conv) else null)
            ?.let { imageGroupe(it, P.ega) }
            ?: avatarRond(this, avatar)
            ?: if (conv != null && conv.group) mosaiqueRonde(this, Depot.mosaiques[conv.id])
            else null

        // Raccourci de la conversation, attaché à la notification par ShortcutId et LocusId.
        val raccourci = if (conv != null) Raccourcis.pourNotification(this, conv, image) else null
        // In a group the sender is the person shown; for a contact it is the conversation name.
        val auteur: String = if (conv != null && conv.group && m.sender.isNotEmpty()) m.sender else nom
        val expediteur = Person.Builder().setName(auteur).apply {
            // Dans un groupe, l'image est celle du groupe : l'auteur reste sans icône.
            if (image != null && (conv == null || !conv.group)) setIcon(IconCompat.createWithBitmap(image))
        }.build()
        // Represents the local user in MessagingStyle; it never gets an icon.
        val pairs = Person.Builder().setName(t("Moi")).build()

        // The factory lambda is only the fallback for building a fresh MessagingStyle, and the new
        // message is appended to the result.
        val style = NotifAuto.style(this, m.conv) { NotificationCompat.MessagingStyle(pairs) }
            .addMessage(traduirePont(m.apercu(), m.kind == "admin"), m.time, expediteur)
        if (conv != null && conv.group) {
            style.setConversationTitle(nom)
            style.setGroupConversation(true)
        }

        val n = NotificationCompat.Builder(this, CANAL_MESSAGES)
            .setSmallIcon(R.drawable.ic_notif)
            .setColor(0xFF2F6BFF.toInt())
            .setContentTitle(nom)
            .setContentText(auteurCourant)
            .setStyle(style)
            .apply {
                // A large icon is set only when one of the image fallbacks produced a bitmap.
                if (image != null) setLargeIcon(image)
            }
            .setSubText(Service.de(m.conv).court)
            .setWhen(m.time)
            .setShowWhen(true)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(ouvrir(m.conv)).apply {
                // ShortcutId and LocusId both take the shortcut id so the system ties the
                // notification to that conversation's shortcut.
                if (raccourci != null) {
                    setShortcutId(raccourci)
                    setLocusId(LocusIdCompat(raccourci))
                }
            }
        NotifAuto.equiper(this, n, conv, m.conv)
        NotifAuto.noter(m.conv, n, style)
        // The id comes from idNotification: hashCode -5 masked to 2147483643, mod 1000000 gives
        // 483643, plus 1000 gives 484643. Ids stay between 1000 and 1000999, so they never clash
        // with ID_SERVICE.
        try { NotificationManagerCompat.from(this).notify(idNotification(m.conv), n.build()) }
        catch (_: SecurityException) { }
    }
}
