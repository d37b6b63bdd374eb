/*
 * Holds the interface language choice and turns French text into English when English is active.
 * Langue keeps the choice as Compose state, restores it from the preferences in charger and saves
 * it in choisir. Its anglais property settles the automatic setting from the phone's first locale.
 * t translates interface strings by exact lookup in the ANGLAIS table. traduirePont handles
 * message text made by the bridge one line at a time, trying exact texts, prefixes, quoted
 * replies, patterns with actor names and endings, in that order. French is the source everywhere,
 * so any text without an entry comes back unchanged.
 */
package ca.dalrilio.android

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Langue de l'app : Automatique (selon le téléphone), Français ou English.
 */
object Langue {
    /**
     * Name of the preferences file. Renaming it, or the key below, would lose the stored choice:
     * charger would then find nothing and fall back to auto.
     */
    private const val PREFS = "reglages"
    /**
     * Key under which one of the codes auto, fr or en is stored, as a plain string.
     */
    private const val CLE = "langue"
    /**
     * Null until charger runs. While it is null, choisir still changes the choice for the running
     * process, but nothing is written to disk.
     */
    private var prefs: SharedPreferences? = null

    /** "auto", "fr" ou "en". Observable : l'interface se redessine au changement. */
    var choix by mutableStateOf("auto")
        /**
         * Only charger and choisir can change the choice from outside reads, so every change goes
         * either through loading with its check or through saving.
         */
        private set

    /**
     * Must run once, with any context, before choisir can persist anything. It keeps the
     * preferences object for later writes and sets choix from what was saved.
     */
    fun charger(ctx: Context) {
        // MODE_PRIVATE keeps the file readable only by this app. Going through the application
        // context gives the same file whichever context the caller passes.
        val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Kept before the read below, so a later choisir call persists even when the stored value
        // is rejected and auto is used instead.
        prefs = p
        // A missing key, a null or any value other than the three known codes yields auto. For
        // example, a stored value de becomes auto in memory, while the file keeps de until choisir
        // writes again.
        choix = p.getString(CLE, "auto")?.takeIf { it in listOf("auto", "fr", "en") } ?: "auto"
    }

    /**
     * Updates the state at once, which redraws any composition that reads choix or anglais, then
     * saves the value. The value is not checked here: in anglais anything but fr or en behaves
     * like auto, and charger turns such a value back into auto on the next load.
     */
    fun choisir(valeur: String) {
        // Set before saving, so the interface changes even when the write below is skipped.
        choix = valeur
        // apply writes in the background and returns immediately. If charger was never called, the
        // optional calls skip the write, and the choice lasts only until the process ends.
        prefs?.edit()?.putString(CLE, valeur)?.apply()
    }

    /** Le téléphone est-il réglé en français ? */
    fun telephoneFrancais(): Boolean {
        // Reads the system configuration, not the app's own resources, so the phone's language
        // setting is what gets checked.
        val locales = Resources.getSystem().configuration.locales
        // An empty locale list counts as not French, which makes the automatic setting pick
        // English.
        if (locales.size() <= 0) return false
        // Only the first, preferred locale counts, matched on its language code. fr-CA and fr-FR
        // both give true, while a phone with English first and French second gives false.
        return locales[0].language.startsWith("fr")
    }

    /**
     * Worked out on every read, never cached: fr and en are fixed, and anything else, including
     * auto, follows the phone. Reading it in a composition subscribes to choix. The phone's locale
     * is not Compose state, though, so a change of phone language shows up on the next read rather
     * than forcing a redraw.
     */
    val anglais: Boolean
        get() = when (choix) {
            "fr" -> false
            "en" -> true
            else -> !telephoneFrancais()
        }
}

/** Anglais de l'interface, indexé par la phrase en français ; une phrase absente reste en français. */
private val ANGLAIS: Map<String, String> = mapOf(
    "Même personne sur" to "Same person on",
    "Lier une autre conversation…" to "Link another conversation…",
    "Délier" to "Unlink",
    "Est-ce la même personne ?" to "Is this the same person?",
    "Pas la même personne" to "Not the same person",
    "Oui" to "Yes",
    "Utiliser ce nom et cette photo" to "Use this name & picture",
    "Lié à la main" to "Linked by hand",
    "Même numéro" to "Same number",
    "Nom très proche" to "Very similar name",
    "Nom d'un contact du téléphone qui a ce numéro" to "Name of a phone contact with this number",
    "Aucune autre conversation trouvée pour cette personne." to "No other conversation found for this person.",
    "Ici" to "Here",
    "Changer le nom et la photo" to "Change name & picture",
    "Changer la photo" to "Change picture",
    "Nom" to "Name",
    "Rétablir" to "Restore",
    "Image illisible" to "Unreadable image",
    "La photo n'a pas pu être envoyée au serveur Dalrilio" to "The picture couldn't be sent to the Dalrilio server",
    "Enregistrer aussi dans les Contacts Google" to "Also save in Google Contacts",
    "Sans numéro de téléphone, le nom et la photo restent dans Dalrilio." to "Without a phone number, the name and picture stay in Dalrilio.",
    "Accès aux contacts" to "Contacts access",
    "Pour enregistrer ce nom et cette photo dans vos Contacts Google, Dalrilio doit pouvoir lire et modifier les contacts du téléphone. Il ne change que ce contact-là, et le carnet se synchronise lui-même avec Google." to "To save this name and picture in your Google Contacts, Dalrilio needs to read and edit the phone's contacts. It only changes this contact, and the address book syncs with Google by itself.",
    "Dalrilio seulement" to "Dalrilio only",
    "Contacts Google" to "Google Contacts",
    "Mettre à jour le contact « %s » (nom et photo) dans vos Contacts Google ?" to "Update the contact “%s” (name and picture) in your Google Contacts?",
    "Créer le contact « %s » (%n) dans le compte Google %c ?" to "Create the contact “%s” (%n) in the Google account %c?",
    "Enregistré dans Dalrilio et dans les Contacts Google." to "Saved in Dalrilio and in Google Contacts.",
    "Les Contacts Google n'ont pas pu être changés : enregistré dans Dalrilio seulement." to "Google Contacts couldn't be changed: saved in Dalrilio only.",
    "Cette personne n'a pas de numéro de téléphone : enregistré dans Dalrilio seulement." to "This person has no phone number: saved in Dalrilio only.",
    "Aucun compte Google sur ce téléphone : enregistré dans Dalrilio seulement." to "No Google account on this phone: saved in Dalrilio only.",
    "Permission refusée : enregistré dans Dalrilio seulement." to "Permission denied: saved in Dalrilio only.",
    "Quoi de neuf ?" to "What's up?",
    "Quoi de neuf" to "What's up",
    "🎵 La musique remplace ta note pendant que tu écoutes" to "🎵 Music replaces your note while you listen",
    "Aucune note pour l'instant." to "No note yet.",
    "Partage une pensée…" to "Share a thought…",
    "Aucun service compatible connecté." to "No compatible service connected.",
    "caractères restants" to "characters left",
    "Publier" to "Post",
    "publication…" to "posting…",
    "La publication a échoué." to "Posting failed.",
    "Tout" to "All",
    "Publier sur :" to "Post to:",
    "Tous les services compatibles connectés, et ceux à venir" to "All compatible connected services, and future ones",
    "Aucun service compatible connecté (Instagram, Messenger, WhatsApp, Telegram, Bluesky…)." to "No compatible service connected (Instagram, Messenger, WhatsApp, Telegram, Bluesky…).",
    "Note, 60 caractères, 24 h" to "Note, 60 characters, 24 h",
    "Remplace « Infos » pendant 24 h" to "Replaces “About” for 24 h",
    "Remplace la bio, 70 caractères" to "Replaces your bio, 70 characters",
    "Remplace la description du profil" to "Replaces your profile description",
    "Statut personnalisé" to "Custom status",
    "Audience Instagram" to "Instagram audience",
    "Abonnés mutuels" to "Mutual followers",
    "Amis proches" to "Close friends",
    "Changer d'avatar" to "Change avatar",
    "Afficher les notes de mes contacts" to "Show my contacts' notes",
    "Afficher les stories Facebook et Instagram" to "Show Facebook and Instagram stories",
    "Un cercle autour de l'avatar d'un contact qui a une story ; le toucher l'ouvre dans l'app ou le navigateur." to "A ring around the avatar of a contact who has a story; tap it to open it in the app or the browser.",
    "Voir la story" to "View story",
    "Voir la story Instagram" to "View Instagram story",
    "Voir la story Facebook" to "View Facebook story",
    "Pour les stories Facebook, reconnecte Messenger « Avec Facebook »." to "For Facebook stories, reconnect Messenger “With Facebook”.",
    "Les stories Facebook ne sont pas encore réglées sur le serveur (stories-docs.json)." to "Facebook stories aren't set up on the server yet (stories-docs.json).",
    "Les notes Instagram, en petite bulle au-dessus des avatars du Head." to "Instagram notes, in a small bubble above the avatars of the Head.",
    "Partager ce que j'écoute sur Spotify" to "Share what I'm listening to on Spotify",
    "Activé sur" to "On for",
    "L'activer ici le reprend." to "Turning it on here takes it over.",
    "Ta note devient ce que tu écoutes, au plus une fois par 15 minutes. Un seul appareil publie." to "Your note becomes what you're listening to, at most once every 15 minutes. Only one device posts.",
    "Pour savoir ce que joue Spotify, Android demande l'accès aux notifications pour Dalrilio. Dalrilio n'y lit aucune notification : seulement le titre et l'artiste de Spotify, sur ce téléphone." to "To know what Spotify is playing, Android asks for notification access for Dalrilio. Dalrilio reads no notifications: only Spotify's title and artist, on this phone.",
    "Autoriser l'accès" to "Allow access",
    "Artiste ou émission" to "Artist or show",
    "Genre" to "Genre",
    "Titre de la chanson" to "Song title",
    "« 🎵 Écoute Daft Punk »" to "“🎵 Listening to Daft Punk”",
    "Le genre est trouvé sur MusicBrainz à partir du nom de l'artiste." to "The genre is looked up on MusicBrainz from the artist's name.",
    "« 🎵 Titre — Artiste »" to "“🎵 Title — Artist”",
    "Connexion MCP (Claude)" to "MCP connection (Claude)",
    "Branchez Claude (claude.ai ou Claude Code) sur les messageries de ce serveur : il pourra lister vos conversations, les lire et y chercher. Lire ne marque rien comme lu." to "Connect Claude (claude.ai or Claude Code) to this server's messaging: it can list your conversations, read them and search them. Reading marks nothing as read.",
    "Fermée par défaut. Un jeton secret protège l'accès ; Fermer le révoque." to "Closed by default. A secret token protects access; Close revokes it.",
    "Ouvrir ma connexion MCP" to "Open my MCP connection",
    "Adresse du point MCP :" to "MCP endpoint address:",
    "Jeton (secret, comme un mot de passe) :" to "Token (secret, like a password):",
    "Le serveur n'a pas pu ouvrir le port MCP :" to "The server could not open the MCP port:",
    "Régénérer le jeton" to "Regenerate token",
    "Copié" to "Copied",
    "Sur une machine qui joint le serveur, dans un terminal :" to "On a machine that can reach the server, in a terminal:",
    "claude.ai joint le serveur depuis Internet : il lui faut une adresse HTTPS publique qui mène au port MCP. Au choix (à installer vous-même) : Tailscale Funnel (tailscale funnel PORT), Cloudflare Tunnel (cloudflared), ou un mandataire inverse (Caddy, nginx) avec un certificat." to "claude.ai reaches the server from the Internet: it needs a public HTTPS address leading to the MCP port. Your choice (to install yourself): Tailscale Funnel (tailscale funnel PORT), Cloudflare Tunnel (cloudflared), or a reverse proxy (Caddy, nginx) with a certificate.",
    "claude.ai n'envoie pas d'en-tête choisi : donnez-lui l'URL secrète ci-dessous (Réglages > Connecteurs > Ajouter un connecteur personnalisé), en remplaçant le nom public. Elle contient le jeton : gardez-la pour vous." to "claude.ai doesn't send custom headers: give it the secret URL below (Settings > Connectors > Add custom connector), replacing the public name. It contains the token: keep it to yourself.",
    "VOTRE-NOM-PUBLIC" to "YOUR-PUBLIC-NAME",
    "Permettre à Claude d'envoyer des messages" to "Allow Claude to send messages",
    "Désactivé par défaut. Seulement dans une conversation existante, au plus 5 envois par minute et 30 par heure." to "Off by default. Only in an existing conversation, at most 5 sends per minute and 30 per hour.",
    "Pas de connexion au serveur Dalrilio." to "No connection to the Dalrilio server.",
    "Le serveur Dalrilio ne répond pas. S'il est d'une version sans connexion MCP, mettez-le à jour." to "The Dalrilio server isn't answering. If its version has no MCP connection, update it.",
    "Verre" to "Glass",
    "EGA" to "EGA",
    "Aplats gris et fil noir, bulles plates." to "Flat grays, black thread, flat bubbles.",
    "Verre clair sur halos pastel." to "Light glass over pastel halos.",
    "Seize couleurs et police IBM, comme un PC de 1984." to "Sixteen colors and the IBM font, like a 1984 PC.",
    "Bleu ciel brillant, photos au cadre vert, comme une messagerie des années 2000." to "Glossy sky blue, photos in a green frame, like a 2000s messenger.",
    "Gris de Windows 2000, barre de titre verte, coins carrés." to "Windows 2000 gray, green title bar, square corners.",
    "%s dit (%s) :" to "%s says (%s):",
    "Moi (%s) :" to "Me (%s):",
    "Teinte du verre" to "Glass tint",
    "Choisissez le thème Verre pour changer de teinte." to "Pick the Glass theme to change the tint.",
    "Lavande" to "Lavender",
    "Rose" to "Pink",
    "Pêche" to "Peach",
    "Citron" to "Lemon",
    "Menthe" to "Mint",
    "Ciel" to "Sky",
    "Lilas" to "Lilac",
    "Corail" to "Coral",
    "Contact" to "Contact",
    " : " to ": ",
    "🎤 Message vocal" to "🎤 Voice message",
    "📎 Pièce jointe" to "📎 Attachment",
    "📷 Photo" to "📷 Photo",
    "Adresse du serveur" to "Server address",
    "adresse invalide" to "invalid address",
    "adresse vide" to "empty address",
    "affiche-t-il ce code de vérification ?" to "show this verification code?",
    "Appel dans" to "Call in",
    "Appeler" to "Call",
    "Appel vidéo" to "Video call",
    "Appel vidéo dans" to "Video call in",
    "Aucun compte connecté." to "No account connected.",
    "Aucune app de téléphone sur cet appareil" to "No phone app on this device",
    "Aucun navigateur pour ouvrir" to "No browser to open",
    "Aucun service n'est connecté sur ton serveur Dalrilio. Connecte-les sur le serveur." to "No service is connected on your Dalrilio server. Connect them on the server.",
    "Aujourd'hui" to "Today",
    "Automatique" to "Automatic",
    "Autonome" to "Standalone",
    "Avec Facebook" to "With Facebook",
    "Avec Messenger" to "With Messenger",
    "Bienvenue dans Dalrilio" to "Welcome to Dalrilio",
    "Blanche" to "White",
    "Celle du téléphone" to "The phone's language",
    "ce n'est pas un serveur Dalrilio" to "this is not a Dalrilio server",
    "Cet appareil" to "This device",
    "Ce téléphone se connecte lui-même à tes services (Messenger, Instagram)." to "This phone connects to your services itself (Messenger, Instagram).",
    "Changer de mode" to "Change mode",
    "Chargement des conversations…" to "Loading conversations…",
    "Chiffré" to "Encrypted",
    "Client" to "Client",
    "Code à 6 chiffres" to "6-digit code",
    "Comment utiliser Dalrilio ici ?" to "How do you want to use Dalrilio here?",
    "Comptes" to "Accounts",
    "Connecté à tes messageries" to "Connected to your messaging services",
    "Connecté à ton serveur Dalrilio" to "Connected to your Dalrilio server",
    "Connecte un premier service :" to "Connect a first service:",
    "Connexion à Facebook" to "Sign in to Facebook",
    "Connexion à Google" to "Sign in to Google",
    "Connexion à Instagram" to "Sign in to Instagram",
    "Connexion à Messenger" to "Sign in to Messenger",
    "connexion fermée" to "connection closed",
    "connexion perdue" to "connection lost",
    "Continuer" to "Continue",
    "Déconnecter" to "Sign out",
    "Distribué" to "Delivered",
    "Échec" to "Failed",
    "Entre l'adresse du serveur et le code à 6 chiffres qu'il affiche." to "Enter the server's address and the 6-digit code it shows.",
    "Entre le NIP de 6 chiffres choisi dans Messenger pour restaurer tes anciennes conversations chiffrées." to "Enter the 6-digit PIN you chose in Messenger to restore your older encrypted chats.",
    "Envoi…" to "Sending…",
    "Envoi impossible pour l'instant" to "Can't send right now",
    "Envoyé" to "Sent",
    "Envoyer" to "Send",
    "Fermer" to "Close",
    "Garde la connexion à Google Messages, Messenger et Instagram (ou à ton serveur Dalrilio)." to "Keeps the connection to Google Messages, Messenger and Instagram (or to your Dalrilio server).",
    "Google Meet refuse l'appel vidéo direct" to "Google Meet refuses the direct video call",
    "Hier" to "Yesterday",
    "Historique chiffré de Messenger" to "Messenger encrypted history",
    "Icône de l'app" to "App icon",
    "Image indisponible" to "Image unavailable",
    "Indisponible · réessayer" to "Unavailable · retry",
    "Fichier introuvable" to "File not found",
    "Impossible d'ouvrir ce fichier" to "Can't open this file",
    "Aucune app pour ouvrir ce fichier" to "No app can open this file",
    "introuvable" to "not found",
    "Dalrilio en marche" to "Dalrilio running",
    "Dalrilio se connecte elle-même à chaque service." to "Dalrilio connects to each service itself.",
    "Jumelage annulé : les codes ne correspondaient pas." to "Pairing cancelled: the codes did not match.",
    "Langue" to "Language",
    "L'appel vidéo passe par l'app Google Meet, qui n'est pas installée." to "Video calls go through the Google Meet app, which is not installed.",
    "le certificat du serveur a changé : connexion refusée. S'il a été réinstallé, jumelle de nouveau." to "the server's certificate has changed: connection refused. If it was reinstalled, pair again.",
    "le code de jumelage a 6 chiffres" to "the pairing code has 6 digits",
    "Le lanceur peut prendre quelques secondes à montrer la nouvelle icône." to "The launcher may take a few seconds to show the new icon.",
    "Le pont ne démarre pas" to "The bridge does not start",
    "Le serveur" to "Does the server",
    "le serveur n'a pas confirmé le dépôt" to "the server did not confirm the upload",
    "le serveur n'a pas prouvé qu'il connaissait le code" to "the server did not prove it knew the code",
    "le serveur n'offre pas" to "the server does not offer",
    "Les services se connectent et se déconnectent sur le serveur." to "Services are connected and disconnected on the server.",
    "Lu" to "Read",
    "Message" to "Message",
    "Messages plus anciens" to "Older messages",
    "Messenger : entre ton NIP pour restaurer l'historique chiffré" to "Messenger: enter your PIN to restore the encrypted history",
    "Ne plus l'utiliser" to "Stop using it",
    "NIP" to "PIN",
    "nom ou IP (port 47800 par défaut)" to "name or IP (port 47800 by default)",
    "Non" to "No",
    "Nouveaux messages" to "New messages",
    "Oui, jumeler" to "Yes, pair",
    "pas de certificat" to "no certificate",
    "Pas maintenant" to "Not now",
    "port invalide" to "invalid port",
    "Pour changer de serveur, choisis « Sur cet appareil », puis jumelle de nouveau." to "To change server, choose “On this device”, then pair again.",
    "Quitter" to "Quit",
    "Quitter Dalrilio (arrête les ponts)" to "Quit Dalrilio (stops the bridges)",
    "Quitter Dalrilio (se débranche du serveur)" to "Quit Dalrilio (disconnects from the server)",
    "Recommandé" to "Recommended",
    "Réglages" to "Settings",
    "réponse inattendue du serveur" to "unexpected answer from the server",
    "Restaurer" to "Restore",
    "Retour" to "Back",
    "Se brancher à ton serveur Dalrilio, qui garde les sessions. Sur Android, Google Messages ne peut se connecter que de cette façon." to "Connect to your Dalrilio server, which keeps the sessions. On Android, this is the only way Google Messages can connect.",
    "Se connecter" to "Sign in",
    "serveur injoignable" to "server unreachable",
    "Serveur Dalrilio" to "Dalrilio server",
    "Sombre" to "Dark",
    "Sur cet appareil" to "On this device",
    "Sur le serveur : dalrilio-serveur --jumeler (ou, au bureau, Réglages > Serveur Dalrilio > Jumeler un appareil). Entre ici son adresse et le code affiché." to "On the server: dalrilio-serveur --jumeler (or, on the desktop, Settings > Dalrilio server > Pair a device). Enter its address and the code shown here.",
    "Touche cet emoji dans Google Messages sur ton téléphone" to "Tap this emoji in Google Messages on your phone",
    "Tous les services passent par ton serveur : rien à connecter ici. Google Messages fonctionne ainsi." to "All services go through your server: nothing to connect here. Google Messages works this way.",
    "Un instant…" to "One moment…",
    "Utiliser mon serveur Dalrilio" to "Use my Dalrilio server",
    "Votre serveur" to "Your server",
    "Tous vos services sont en ligne." to "All your services are online.",
    "Votre %s ne semble pas connecté." to "Your %s doesn't seem connected.",
    "%s se reconnecte…" to "%s is reconnecting…",
    "%s : pont arrêté." to "%s: bridge stopped.",
    "Serveur Dalrilio injoignable" to "Dalrilio server unreachable",
    "Vérification de vos services…" to "Checking your services…",
    "Détails" to "Details",
    "Vous : " to "You: ",
    "Démarrage" to "Starting",
    "Non connecté" to "Not connected",
    "Association" to "Pairing",
    "Connexion…" to "Connecting…",
    "Connecté" to "Connected",
    "Téléphone hors ligne" to "Phone offline",
    "Reconnexion…" to "Reconnecting…",
    "Pont arrêté" to "Bridge stopped",
    "Autoriser les SMS" to "Allow SMS",
    "Ouvrir les paramètres" to "Open settings",
    "Android bloque l'accès aux SMS pour les apps installées hors du Play Store. Dans la page de Dalrilio qui va s'ouvrir : touche ⋮ (en haut à droite) › « Autoriser les paramètres restreints », puis Autorisations › SMS › Autoriser. Reviens ensuite ici et touche de nouveau « Utiliser les SMS du téléphone »." to "Android blocks SMS access for apps installed outside the Play Store. On the Dalrilio page that opens: tap ⋮ (top right) › “Allow restricted settings”, then Permissions › SMS › Allow. Then come back and tap “Use phone SMS” again.",
    "appareil inconnu ou révoqué : jumelez-le de nouveau" to "unknown or revoked device: pair it again",
    "code de jumelage invalide ou expiré" to "invalid or expired pairing code",
    "trop d'essais, réessayez dans quelques minutes" to "too many attempts, try again in a few minutes",
    "trop d'essais" to "too many attempts",
    "impossible d'enregistrer l'appareil" to "could not register the device",
    "Affichage en deux volets sur grand écran" to "Two-pane layout on large screens",
    "Afficher l'heure de chaque message" to "Show the time of every message",
    "Pastille sur l'onglet Canaux" to "Badge on the Channels tab",
    "Le nombre d'espaces non lus, et le @ d'une mention, sur l'onglet Canaux." to "The number of unread spaces, and the @ of a mention, on the Channels tab.",
    "Pastille sur l'onglet Archives" to "Badge on the Archives tab",
    "Le nombre de conversations archivées non lues sur l'onglet Archives." to "The number of unread archived conversations on the Archives tab.",
    "Ajouter au Head" to "Add to Head",
    "Ajouter aux favoris" to "Add to favorites",
    "Annuler" to "Cancel",
    "Redemander la confirmation" to "Ask again",
    "Apparence" to "Appearance",
    "Archiver" to "Archive",
    "Archivée par le service : désarchive-la dans son app." to "Archived by the service: unarchive it in its app.",
    "Archives" to "Archive",
    "Aucun favori : ajoutez-en par un appui long sur une conversation." to "No favorites yet: long-press a conversation to add some.",
    "Aucun média dans les messages chargés." to "No media in the loaded messages.",
    "Aucun résultat" to "No results",
    "Personnes" to "People",
    "Votre avatar" to "Your avatar",
    "Avatar de Google Messages" to "Google Messages avatar",
    "Votre fiche sur le téléphone" to "Your contact card on the phone",
    "Aucune photo trouvée" to "No photo found",
    "Avatar de Facebook" to "Facebook avatar",
    "Quand Messenger sera connecté" to "Once Messenger is connected",
    "Avatar d'Instagram" to "Instagram avatar",
    "Quand Instagram sera connecté" to "Once Instagram is connected",
    "Choisir une image…" to "Choose an image…",
    "Une image de votre téléphone" to "An image from your phone",
    "Initiale" to "Initial",
    "Sans photo" to "No photo",
    "Moi" to "Me",
    "Grosseur du texte des messages" to "Message text size",
    "Liste des conversations plus grosse" to "Larger conversation list",
    "Les services décochés sont cachés de la boîte de réception, des Head et des favoris. Rien n'est oublié : recochez-les pour les retrouver." to "Unchecked services are hidden from the inbox, the Head and favorites. Nothing is forgotten: check them again to bring them back.",
    "Noms, aperçus et Head plus gros" to "Bigger names, previews and Heads",
    "Texte des messages : %d %%" to "Message text: %d %%",
    "On se voit au chalet vendredi ?" to "See you at the cabin Friday?",
    "Oui ! J'apporte les guimauves." to "Yes! I'm bringing marshmallows.",
    "Message à %s sur %s" to "Message %s on %s",
    "ce contact" to "this contact",
    "Ne plus utiliser ce serveur ?" to "Stop using this server?",
    "Cet appareil se débranchera du serveur Dalrilio. Tes services restent connectés sur le serveur ; pour revenir, il faudra jumeler de nouveau avec un nouveau code." to "This device will disconnect from the Dalrilio server. Your services stay connected on the server; to come back, you will need to pair again with a new code.",
    "Aucun service connecté." to "No service connected.",
    "Aucune conversation" to "No conversations",
    "Aucune conversation archivée" to "No archived conversations",
    "Boîte de réception" to "Inbox",
    "Chaque bulle montre son heure, et sa date si ce n'est pas aujourd'hui." to "Each bubble shows its time, and its date if it isn't today.",
    "Chargement des archives…" to "Loading archive…",
    "Choisissez une conversation" to "Pick a conversation",
    "Descendre" to "Move down",
    "Désactivé" to "Off",
    "Désarchiver" to "Unarchive",
    "Désépingler" to "Unpin",
    "Effacer" to "Clear",
    "Elle sera supprimée de Google Messages, sur ton téléphone aussi. C'est définitif." to "It will be deleted from Google Messages, on your phone too. This cannot be undone.",
    "Favoris" to "Favorites",
    "Inbox" to "Inbox",
    "La liste et la conversation côte à côte quand l'écran est large (téléphone déplié, tablette)." to "The list and the conversation side by side on a wide screen (unfolded phone, tablet).",
    "La liste, puis la conversation en plein écran, comme sur un téléphone plié." to "The list, then the conversation full screen, as on a folded phone.",
    "Monter" to "Move up",
    "Médias" to "Media",
    "Nom ou numéro de téléphone" to "Name or phone number",
    "Nouveau message" to "New message",
    "Nouveau message par Google Messages" to "New message via Google Messages",
    "Tout" to "All",
    "Créer un groupe" to "Create a group",
    "Créer" to "Create",
    "Un groupe reste sur un seul service" to "A group stays on a single service",
    "Pas encore offert pour ce service" to "Not offered yet for this service",
    "Nom du groupe (facultatif)" to "Group name (optional)",
    "Choisis au moins deux personnes" to "Pick at least two people",
    "Choisis les personnes du groupe" to "Pick the people for the group",
    "Nouvelle conversation Instagram" to "New Instagram chat",
    "Nouvelle conversation Messenger" to "New Messenger chat",
    "Nouvelle conversation WhatsApp" to "New WhatsApp chat",
    "Nouvelle conversation Signal" to "New Signal chat",
    "Nouvelle conversation Telegram" to "New Telegram chat",
    "Nouvelle conversation Bluesky" to "New Bluesky chat",
    "Nouvelle conversation Discord" to "New Discord chat",
    "Nouvelle conversation Reddit" to "New Reddit chat",
    "Connexion à Reddit" to "Sign in to Reddit",
    "Connexion à LinkedIn" to "Sign in to LinkedIn",
    "Nouvelle conversation LinkedIn" to "New LinkedIn conversation",
    "Demande de message" to "Message request",
    "Accepter" to "Accept",
    "Ignorer" to "Ignore",
    "Connecter Discord" to "Connect Discord",
    "Scanne-le avec un autre appareil qui a Discord : Paramètres → Scanner le code QR." to "Scan it with another device that has Discord: Settings → Scan QR Code.",
    "Dalrilio lit et envoie tes messages privés Discord (pas les salons des serveurs). Le plus simple : un code QR à scanner avec l'app Discord d'un autre appareil." to "Dalrilio reads and sends your Discord direct messages (not server channels). The easiest way: a QR code to scan with the Discord app on another device.",
    "Se connecter avec un code QR" to "Log in with a QR code",
    "Ou colle le jeton de ton compte (Discord dans un navigateur d'ordinateur → outils de développement → Réseau → en-tête « Authorization »). Ne le donne à personne : il ouvre ton compte." to "Or paste your account token (Discord in a desktop browser → developer tools → Network → “Authorization” header). Never share it: it opens your account.",
    "Jeton Discord" to "Discord token",
    "Code lu. Confirme la connexion sur l'autre appareil, dans Discord." to "Code scanned. Confirm the login on the other device, in Discord.",
    "Discord n'autorise pas officiellement les clients tiers : utilise Dalrilio à tes risques. Dalrilio n'agit que sur tes actions." to "Discord doesn't officially allow third-party clients: use Dalrilio at your own risk. Dalrilio only acts on your actions.",
    "Connecter Bluesky" to "Connect Bluesky",
    "Dalrilio lit et envoie tes messages privés Bluesky. Il lui faut un mot de passe d'app qui a accès aux messages : dans Bluesky, Réglages → Confidentialité et sécurité → Mots de passe d'app → Ajouter, en cochant « Autoriser l'accès à vos messages privés ». Ton vrai mot de passe n'est jamais demandé." to "Dalrilio reads and sends your Bluesky direct messages. It needs an app password with access to messages: in Bluesky, Settings → Privacy and security → App passwords → Add, checking “Allow access to your direct messages”. Your real password is never asked for.",
    "Ouvrir les mots de passe d'app" to "Open app passwords",
    "Nom d'utilisateur ou courriel" to "Handle or email",
    "Mot de passe d'app" to "App password",
    "Connecter Telegram" to "Connect Telegram",
    "Application Telegram" to "Telegram app",
    "Telegram demande à chaque application son propre identifiant. Crée le tien, gratuitement : connecte-toi sur my.telegram.org avec ton numéro, ouvre « API development tools », remplis le formulaire (nom et nom court au choix), puis copie ici l'api_id et l'api_hash. Ils restent sur ce téléphone." to "Telegram requires each app to have its own identifier. Create yours for free: sign in at my.telegram.org with your number, open “API development tools”, fill in the form (any name and short name), then paste the api_id and api_hash here. They stay on this phone.",
    "Ouvrir my.telegram.org" to "Open my.telegram.org",
    "Application réglée. Pour la changer, entre un autre api_id et api_hash." to "App set. To change it, enter another api_id and api_hash.",
    "Enregistrer" to "Save",
    "Entre ton numéro Telegram, avec l'indicatif du pays : Telegram t'enverra un code." to "Enter your Telegram number, with the country code: Telegram will send you a code.",
    "Recevoir un code" to "Get a code",
    "Se connecter plutôt avec un code QR" to "Sign in with a QR code instead",
    "Se connecter plutôt avec mon numéro" to "Sign in with my number instead",
    "Entre le code que Telegram vient d'envoyer dans l'app Telegram (sur un autre appareil connecté), ou par SMS." to "Enter the code Telegram just sent in the Telegram app (on another signed-in device), or by SMS.",
    "Code" to "Code",
    "Ce compte est protégé par un mot de passe (vérification en deux étapes)." to "This account is protected by a password (two-step verification).",
    "Indice :" to "Hint:",
    "Mot de passe" to "Password",
    "Recommencer" to "Start over",
    "Scanne-le avec un autre appareil qui a Telegram : Paramètres → Appareils → Connecter un appareil." to "Scan it with another device that has Telegram: Settings → Devices → Link Desktop Device.",
    "Nouvelle conversation X" to "New X chat",
    "Connecte-le depuis Dalrilio sur ton ordinateur" to "Connect it from Dalrilio on your computer",
    "Supprimer : pas encore pour ce service." to "Delete: not yet for this service.",
    "Elle sera supprimée de Messenger, sur tous tes appareils. C'est définitif." to "It will be deleted from Messenger, on all your devices. This cannot be undone.",
    "Elle sera supprimée d'Instagram, sur tous tes appareils. C'est définitif." to "It will be deleted from Instagram, on all your devices. This cannot be undone.",
    "Plus" to "More",
    "Rechercher" to "Search",
    "Rechercher dans la conversation" to "Search in conversation",
    "Recherche…" to "Searching…",
    "Retirer des favoris" to "Remove from favorites",
    "Retirer du Head" to "Remove from Head",
    "Réorganiser" to "Reorder",
    "Résultat précédent" to "Previous result",
    "Résultat suivant" to "Next result",
    "Sans nom" to "Unnamed",
    "Services" to "Services",
    "Salons" to "Channels",
    "Aucun salon" to "No channels",
    "1 salon" to "1 channel",
    "salons" to "channels",
    "non lus" to "unread",
    "Aucun groupe" to "No groups",
    "Les serveurs, canaux et communautés de vos services apparaissent ici. Les groupes de personnes restent dans la boîte de réception." to "Servers, channels and communities from your services appear here. Group chats with people stay in the inbox.",
    "Chaînes" to "Channels",
    "Canaux" to "Channels",
    "Supergroupes" to "Supergroups",
    "Canaux de diffusion" to "Broadcast channels",
    "Discussions de communauté" to "Community chats",
    "Autres" to "Others",
    "Replier" to "Collapse",
    "Déplier" to "Expand",
    "Serveur" to "Server",
    "Communauté" to "Community",
    "Tout marquer comme lu" to "Mark all as read",
    "Marquer comme lu" to "Mark as read",
    "Dernier message" to "Latest message",
    "Récentes" to "Recent",
    "Nouveau" to "New",
    "Tout marquer comme lu ?" to "Mark all as read?",
    "Le salon non lu de %s sera marqué comme lu." to "The unread channel in %s will be marked as read.",
    "Les %d salons non lus de %s seront marqués comme lus." to "The %d unread channels in %s will be marked as read.",
    "Supprimer" to "Delete",
    "Supprimer la conversation" to "Delete conversation",
    "Supprimer la conversation ?" to "Delete conversation?",
    "Terminé" to "Done",
    "À :" to "To:",
    "Épingler en haut" to "Pin to top",
    "Épinglée" to "Pinned",
    "Appareil photo" to "Camera",
    "Copier le texte" to "Copy text",
    "Copier le code" to "Copy code",
    "Copier le lien" to "Copy link",
    "Aperçus des liens" to "Link previews",
    "Dalrilio va chercher l'image et le titre des liens (par le serveur Dalrilio s'il y en a un). Les aperçus envoyés par le service restent affichés." to "Dalrilio fetches the image and title of links (through the Dalrilio server if there is one). Previews sent by the service are always shown.",
    "Fichier" to "File",
    "Joindre" to "Attach",
    "Mo au plus" to "MB max",
    "Photos et vidéos" to "Photos and videos",
    "Plus de réactions" to "More reactions",
    "Quelqu'un" to "Someone",
    "Retirer" to "Remove",
    "Réactions" to "Reactions",
    "Vidéo" to "Video",
    "Vous" to "You",
    "est trop gros pour" to "is too large for",
    "lecture impossible" to "cannot be read",
    "Échec de l'envoi · Réessayer" to "Failed to send · Retry",
    "Gestes" to "Gestures",
    "Conversations" to "Conversations",
    "Notifications" to "Notifications",
    "1 connecté" to "1 connected",
    "connectés" to "connected",
    "Dans la boîte de réception" to "In the inbox",
    "Notifications d'Android" to "Android notifications",
    "Sons, vibrations, bulles et notifications sur l'écran verrouillé se règlent dans Android." to "Sounds, vibration, bubbles and lock screen notifications are set in Android.",
    "Garder les conversations archivées hors de la boîte de réception" to "Keep archived conversations out of the inbox",
    "Afficher qui est en ligne et qui écrit" to "Show who's online and typing",
    "Point vert sur les contacts actifs et « … » quand on vous écrit." to "Green dot on active contacts and “…” when someone is typing.",
    "écrit…" to "typing…",
    "écrit" to "typing",
    "Sons" to "Sounds",
    "Bulle" to "Bubble",
    "Bois" to "Wood",
    "Aucun son" to "No sounds",
    "Muet" to "Muted",
    "Volume sur cet appareil. Chaque cran relâché fait entendre le son reçu." to "Volume on this device. Each notch you release plays the received sound.",
    "Dans la conversation ouverte : à l'envoi, à la réception et quand on vous écrit." to "In the open conversation: when you send, when you receive and when someone is typing.",
    "Un nouveau message ne les ramène plus dans la boîte de réception." to "A new message no longer brings them back to the inbox.",
    "Cacher les conversations plus anciennes de la boîte de réception" to "Hide older conversations from the inbox",
    "Selon leur dernier message. Les épinglées et les non lues restent ; Favoris, Archives et la recherche les montrent toujours." to "Based on their last message. Pinned and unread ones stay; Favorites, Archives and search always show them.",
    "Tout afficher" to "Show all",
    "jours" to "days",
    "Afficher" to "Show",
    "6 mois" to "6 months",
    "1 an" to "1 year",
    "1 conversation plus ancienne cachée" to "1 older conversation hidden",
    "conversations plus anciennes cachées" to "older conversations hidden",
    "Glisser vers la droite" to "Swipe right",
    "Glisser vers la gauche" to "Swipe left",
    "Répondre" to "Reply",
    "Rien" to "Nothing",
    "Conversation archivée" to "Conversation archived",
    "Conversation désarchivée" to "Conversation unarchived",
    "Accès aux contacts" to "Contacts access",
    "Dalrilio peut montrer les photos de tes contacts et les proposer dans « Nouveau message ». Tes contacts restent sur ce téléphone : ils ne sont jamais envoyés au serveur ni aux services." to "Dalrilio can show your contacts' photos and suggest them in “New message”. Your contacts stay on this phone: they are never sent to the server or to the services.",
    "Plus tard" to "Not now",
    "Paramètres" to "Settings",
    "Accès aux contacts refusé" to "Contacts access denied",
    "Utiliser les photos de mes contacts" to "Use my contacts' photos",
    "La photo d'un contact du téléphone remplace celle de Google Messages, par le numéro." to "A phone contact's photo replaces the Google Messages one, matched by number.",
    "Aussi pour Messenger et Instagram (par le nom)" to "Also for Messenger and Instagram (by name)",
    "Seulement quand un seul contact porte exactement le nom de la conversation." to "Only when exactly one contact has the conversation's exact name.",
    "Grille du Head" to "Head grid",
    "Le nombre d'avatars par rangée ; il y a autant de rangées qu'il faut pour tout le Head." to "Avatars per row; there are as many rows as the whole Head needs.",
    "%d de large" to "%d wide",
    "Avec un numéro de téléphone" to "With a phone number",
    "Code QR" to "QR code",
    "Lier avec un code QR" to "Link with a QR code",
    "Lier Signal" to "Link Signal",
    "Associer WhatsApp" to "Link WhatsApp",
    "Associer plutôt avec un numéro de téléphone" to "Link with a phone number instead",
    "Afficher plutôt un code QR (pour un autre appareil)" to "Show a QR code instead (for another device)",
    "Scanne-le avec un autre téléphone qui a Signal (Paramètres → Appareils liés). Les anciens messages ne sont pas récupérés." to "Scan it with another phone that has Signal (Settings → Linked devices). Older messages are not retrieved.",
    "Scanne-le avec le téléphone qui a WhatsApp : Appareils connectés → Connecter un appareil." to "Scan it with the phone that has WhatsApp: Linked devices → Link a device.",
    "Le code se renouvelle tout seul." to "The code renews itself.",
    "Associer avec un numéro de téléphone" to "Link with phone number",
    "Entre le numéro du compte WhatsApp, avec l'indicatif du pays. WhatsApp te donnera un code à taper sur ce téléphone-là." to "Enter the WhatsApp account's number, with the country code. WhatsApp will give you a code to type on that phone.",
    "Numéro de téléphone" to "Phone number",
    "Obtenir le code" to "Get the code",
    "Réessayer" to "Try again",
    "Copier" to "Copy",
    "Dans WhatsApp : Appareils connectés → Connecter un appareil → Associer avec un numéro de téléphone" to "In WhatsApp: Linked devices → Link a device → Link with phone number instead",
    "Puis tape ce code. Le code expire après quelques minutes." to "Then type this code. It expires after a few minutes.",
    "Changer de numéro" to "Change number",
    "Connexion à X" to "Sign in to X",
    "Code d'accès X Chat" to "X Chat passcode",
    "X chiffre tes messages privés. Pour que Dalrilio puisse les lire, entre le code d'accès (4 chiffres) choisi dans X Chat. Dalrilio ne le garde pas." to "X encrypts your direct messages. For Dalrilio to read them, enter the 4-digit passcode you chose in X Chat. Dalrilio does not keep it.",
    "X verrouille X Chat après quelques codes faux." to "X locks X Chat after a few wrong codes.",
    "Code d'accès" to "Passcode",
    "Pas encore de code ? Active d'abord X Chat dans l'application X ou sur x.com/messages." to "No passcode yet? First turn on X Chat in the X app or at x.com/messages.",
    "chargement…" to "loading…",
    "déconnecté" to "disconnected",
    "se connecte…" to "is connecting…",
    "n'est pas connecté" to "is not connected",
    "Les messages de cette conversation s'afficheront dès que le service sera connecté." to "This conversation's messages will appear as soon as the service is connected.",
    "Réglages → Comptes" to "Settings → Accounts",
    "Liste privée" to "Private list",
    "Privées" to "Private",
    "Rendre privée" to "Make private",
    "Retirer des privées" to "Remove from private",
    "Verrouiller" to "Lock",
    "Conversations privées" to "Private conversations",
    "Entre ton code" to "Enter your code",
    "Code incorrect" to "Wrong code",
    "Trop d'essais : attends" to "Too many tries: wait",
    "La Liste privée n'est pas activée." to "The private list is not turned on.",
    "Changer le code" to "Change the code",
    "Choisis un code à 6 chiffres" to "Choose a 6-digit code",
    "Entre le code une 2e fois" to "Enter the code again",
    "Les deux codes diffèrent : recommence." to "The codes don't match: try again.",
    "Entre le code actuel" to "Enter the current code",
    "Désactiver la liste" to "Turn off the list",
    "Il reste des conversations privées :" to "Private conversations left:",
    "Qu'en fait-on ?" to "What should happen to them?",
    "Les remettre dans l'app (conseillé)" to "Put them back in the app (recommended)",
    "Les garder cachées" to "Keep them hidden",
    "Cachées, elles ne se verront plus avant de réactiver la Liste privée." to "Hidden, they won't show again until the private list is turned back on.",
    "Confirmer : elles redeviennent normales" to "Confirm: they become normal again",
    "conversation(s) privée(s)" to "private conversation(s)",
    "Aucune conversation privée : ajoutez-en par le menu d'une conversation." to "No private conversations: add some from a conversation's menu.",
    "Des conversations cachées partout dans Dalrilio, qu'on rouvre par l'icône « Dalrilio privé » et un code à 6 chiffres. Le code reste sur cet appareil." to "Conversations hidden everywhere in Dalrilio, reopened through the “Dalrilio privé” icon and a 6-digit code. The code stays on this device.",
    "conversation(s) rendue(s) privée(s) sur un autre appareil reste(nt) cachée(s) ici. Active la Liste privée pour les voir." to "conversation(s) made private on another device stay hidden here. Turn on the private list to see them.",
    "« Rendre privée » apparaît dans le menu d'une conversation. Une conversation privée ne donne aucune notification. La vue se reverrouille en arrière-plan, ou après 1 minute sans toucher l'écran. La liste des privées est partagée par le serveur Dalrilio ; le code, jamais." to "“Make private” appears in a conversation's menu. A private conversation never notifies. The view locks again in the background, or after 1 minute without touching the screen. The private list is shared by the Dalrilio server; the code never is.",
    "Partager dans Dalrilio" to "Share in Dalrilio",
    "Ajouter un message (facultatif)" to "Add a message (optional)",
    "Rechercher une conversation" to "Search a conversation",
    "Conversations récentes" to "Recent conversations",
    "Résultats" to "Results",
    "Aucune conversation pour l'instant. Ouvre Dalrilio pour connecter tes messageries." to "No conversations yet. Open Dalrilio to connect your messaging apps.",
    "Bluesky ne permet pas d'envoyer des fichiers en message privé. Choisis une autre conversation." to "Bluesky doesn't allow sending files in private messages. Choose another conversation.",
    "%s ne prend pas les fichiers" to "%s doesn't accept files",
    "Choisie" to "Selected",
    "Choisis une conversation" to "Choose a conversation",
    "Envoyer à %s" to "Send to %s",
    "Envoyer à %d conversations" to "Send to %d conversations",
    "Rien à partager : écris un message." to "Nothing to share: write a message.",
    "Envoi en cours…" to "Sending…",
    "Échec de l'envoi" to "Sending failed",
    "Préparation…" to "Preparing…",
    "Connexion à %s…" to "Connecting to %s…",
    "%s n'est pas connecté pour l'instant." to "%s isn't connected right now.",
    "Tu peux fermer : l'envoi continue en arrière-plan." to "You can close this: sending continues in the background.",
    "Mood" to "Mood",
    "Appliquer" to "Apply",
    "Par défaut" to "Default",
    "Tu viens au chalet vendredi ?" to "Coming to the cabin on Friday?",
    "Oui ! J'apporte les guimauves 🔥" to "Yes! I'll bring the marshmallows 🔥",
    "Parfait, on t'attend !" to "Perfect, see you there!",
    "Emoji rapide" to "Quick emoji",
    "Aucun" to "None",
    "Autre…" to "Other…",
    "Un bouton à droite de la zone d'écriture l'envoie d'un appui quand le champ est vide." to "A button right of the message box sends it in one tap when the box is empty.",
    "À propos" to "About",
    "Créé par" to "Created by",
    "Version installée" to "Installed version",
    "Chercher une mise à jour" to "Check for updates",
    "Dalrilio est à jour." to "Dalrilio is up to date.",
    "Dalrilio %s est disponible" to "Dalrilio %s is available",
    "Mettre à jour" to "Update",
    "réseau mobile" to "mobile data",
    "Téléchargement…" to "Downloading…",
    "Vérification de l'empreinte SHA-256 et de la signature…" to "Checking the SHA-256 fingerprint and the signature…",
    "Android demande de confirmer l'installation." to "Android is asking you to confirm the installation.",
    "Pour installer la mise à jour, Android doit permettre à Dalrilio d'installer des apps. Active « Autoriser cette source » pour Dalrilio, puis reviens ici." to "To install the update, Android must allow Dalrilio to install apps. Turn on “Allow from this source” for Dalrilio, then come back here.",
    "Ouvrir les réglages" to "Open settings",
    "Version de développement (debug, installée par adb) : elle ne se met pas à jour elle-même." to "Development version (debug, installed with adb): it doesn't update itself.",
    "La version release %s est publiée sur depot-dalrilio.example/dalrilio. Pour l'utiliser : désinstalle cette version de développement, puis installe l'APK du site. Les mises à jour suivantes se feront dans l'app." to "Release version %s is published on depot-dalrilio.example/dalrilio. To use it: uninstall this development version, then install the APK from the site. Later updates will happen in the app.",
    "Impossible de joindre depot-dalrilio.example. Réessaie plus tard." to "Can't reach depot-dalrilio.example. Try again later.",
    "Le téléchargement a échoué. Vérifie ta connexion et réessaie." to "The download failed. Check your connection and try again.",
    "Le fichier téléchargé ne correspond pas à son empreinte SHA-256. Rien n'a été installé." to "The downloaded file doesn't match its SHA-256 fingerprint. Nothing was installed.",
    "Le fichier téléchargé n'est pas un APK valide. Rien n'a été installé." to "The downloaded file isn't a valid APK. Nothing was installed.",
    "Le fichier téléchargé n'est pas Dalrilio. Rien n'a été installé." to "The downloaded file isn't Dalrilio. Nothing was installed.",
    "Le fichier téléchargé n'est pas plus récent que la version installée." to "The downloaded file isn't newer than the installed version.",
    "Cette mise à jour n'est pas signée par le même certificat que la Dalrilio installée : Android la refuserait. Rien n'a été installé." to "This update isn't signed with the same certificate as the installed Dalrilio: Android would refuse it. Nothing was installed.",
    "L'installation n'a pas pu commencer." to "The installation couldn't start.",
    "Android refuse cette mise à jour : elle n'est pas signée par le même certificat que la Dalrilio installée." to "Android refuses this update: it isn't signed with the same certificate as the installed Dalrilio.",
    "L'installation a échoué." to "The installation failed.",
    "Utiliser les SMS du téléphone" to "Use phone SMS",
    "SMS du téléphone" to "Phone SMS",
    "SMS et MMS de cet appareil, sans compte Google. Les messages RCS (chat) restent dans l'app Messages." to "SMS and MMS from this device, without a Google account. RCS (chat) messages stay in the Messages app.",
    "Dalrilio va lire les SMS et MMS de ce téléphone pour les afficher, et envoyer tes réponses par SMS. Android va demander l'accès aux SMS et aux contacts (pour les noms). Rien ne quitte le téléphone." to "Dalrilio will read this phone's SMS and MMS to show them, and send your replies by SMS. Android will ask for access to SMS and contacts (for names). Nothing leaves the phone.",
    "Sans l'accès aux SMS, Dalrilio ne peut pas lire ni envoyer tes messages texte. Tu peux l'accorder dans les paramètres d'Android (Dalrilio › Autorisations)." to "Without SMS access, Dalrilio can't read or send your text messages. You can grant it in Android settings (Dalrilio › Permissions).",
    "Envoi de photos : pas encore en mode SMS" to "Sending photos: not yet in SMS mode",
    "SMS : l'accès aux messages texte n'est pas accordé. Touche « Utiliser les SMS du téléphone » pour le redonner." to "SMS: access to text messages isn't granted. Tap “Use phone SMS” to grant it again.",
    "Réactions : pas en mode SMS" to "Reactions: not in SMS mode",
    "Supprimer : seulement dans l'app SMS par défaut" to "Delete: only in the default SMS app",
    "SMS : conversation inconnue" to "SMS: unknown conversation",
    "SMS : l'envoi n'est pas permis. Touche « Utiliser les SMS du téléphone » dans les réglages." to "SMS: sending isn't allowed. Tap “Use phone SMS” in settings.",
    "Envoi aux groupes : pas encore en mode SMS" to "Sending to groups: not yet in SMS mode",
    "SMS non envoyé" to "SMS not sent",
    "Impossible d'ouvrir cette conversation SMS" to "Couldn't open this SMS conversation",
    "Regrouper automatiquement" to "Group automatically",
    "Dalrilio range les expéditeurs automatiques dans une seule rangée, sur cet appareil, sans rien envoyer ailleurs. Les contacts, les favoris, les épinglées, les groupes et les conversations où vous avez écrit ne sont jamais regroupés." to "Dalrilio puts automated senders into a single row, on this device, without sending anything anywhere. Contacts, favorites, pinned conversations, groups and conversations you wrote in are never grouped.",
    "Codes de vérification" to "Verification codes",
    "livraisons, factures, alertes" to "deliveries, bills, alerts",
    "confirmations, rappels" to "confirmations, reminders",
    "virements, dépôts, achats, solde, paie" to "transfers, deposits, purchases, balance, pay",
    "Rendez-vous" to "Appointments",
    "Argent" to "Money",
    "Ce n'est pas un rendez-vous" to "Not an appointment",
    "Ce n'est pas de l'argent" to "Not about money",
    "Classer…" to "Classify…",
    "Reclasser…" to "Reclassify…",
    "Classer" to "Classify",
    "Reclasser" to "Reclassify",
    "Mettre en sourdine…" to "Mute…",
    "Marquer comme spam" to "Mark as spam",
    "Marquer comme spam et envoyer STOP" to "Mark as spam and send STOP",
    "Envoie le message STOP à ce numéro pour te désinscrire." to "Sends the message STOP to this number to unsubscribe.",
    "Ce n'est pas du spam" to "Not spam",
    "Tout vider" to "Empty all",
    "Spam" to "Spam",
    "Elle quitte la boîte de réception, ne notifie plus et va dans Réglages > Spam." to "It leaves the inbox, stops notifying and moves to Settings > Spam.",
    "Aucune conversation marquée comme spam. « Marquer comme spam » est dans le menu d'une conversation, sous « Classer… »." to "No conversation marked as spam. “Mark as spam” is in a conversation's menu, under “Classify…”.",
    "Mettre en sourdine" to "Mute",
    "Réactiver les notifications" to "Unmute",
    "En sourdine" to "Muted",
    "Pendant 1 heure" to "For 1 hour",
    "Pendant 8 heures" to "For 8 hours",
    "Pendant 24 heures" to "For 24 hours",
    "Pendant 1 semaine" to "For 1 week",
    "Jusqu'à ce que je la réactive" to "Until I turn it back on",
    "Les messages arrivent comme d'habitude, sans notification." to "Messages still arrive as usual, without notifications.",
    "Ne pas regrouper" to "Don't group",
    "Codes" to "Codes",
    "Promotions" to "Promotions",
    "Avis" to "Notices",
    "nouveau" to "new",
    "nouveaux" to "new",
    "Aucune conversation dans ce groupe" to "No conversations in this group",
    "Ce n'est pas un code" to "Not a code",
    "Ce n'est pas une promo" to "Not a promotion",
    "Ce n'est pas un avis" to "Not a notice",
)

/** Codes système du pont et leur texte français. */
val PONT_SYSTEME: List<Pair<String, String>> = listOf(
    "deleted" to "🚫 Message retiré",
    "call" to "📞 Appel",
    "history_cleared" to "Historique effacé",
    "safety_number_changed" to "🔐 Le numéro de sécurité de cette personne a changé",
    "decrypt_failed" to "⚠ Un message n'a pas pu être déchiffré : vérifie dans Signal sur le téléphone",
)

/** Textes pont exacts, indexés par le texte français. */
val PONT_EXACTS: List<Pair<String, String>> = listOf(
    "🚫 Message retiré" to "🚫 Message removed",
    "Message retiré" to "Message removed",
    "🚫 Message supprimé" to "🚫 Message deleted",
    "Message supprimé" to "Message deleted",
    "📷 Photo" to "📷 Photo",
    "🎬 Vidéo" to "🎬 Video",
    "🎤 Message vocal" to "🎤 Voice message",
    "📎 Pièce jointe" to "📎 Attachment",
    "📎 Fichier" to "📎 File",
    "📷 Photo (expirée)" to "📷 Photo (expired)",
    "📎 Fichier (expiré)" to "📎 File (expired)",
    "Autocollant" to "Sticker",
    "(autocollant)" to "(sticker)",
    "pièce jointe" to "attachment",
    "message vocal" to "voice message",
    "autocollant" to "sticker",
    "📍 Position" to "📍 Location",
    "📍 Position en direct" to "📍 Live location",
    "📞 Appel" to "📞 Call",
    "Historique effacé" to "History cleared",
    "Le groupe est devenu un supergroupe" to "The group became a supergroup",
    "🔒 Conversation chiffrée" to "🔒 Encrypted conversation",
    "🔒 Message chiffré pas encore lisible (il arrivera peut-être plus tard)" to "🔒 Encrypted message not readable yet (it may arrive later)",
    "🔒 Message chiffré dans un format que Dalrilio ne sait pas encore lire : ouvre X pour le voir." to "🔒 Encrypted message in a format Dalrilio can't read yet: open X to see it.",
    "🔒 Message chiffré illisible (clé du fil manquante)." to "🔒 Unreadable encrypted message (missing thread key).",
    "📍 Partage de position en direct (visible dans Messenger)" to "📍 Live location sharing (visible in Messenger)",
    "👤 Fiche de contact (visible dans Messenger)" to "👤 Contact card (visible in Messenger)",
    "(contenu partagé : ouvre Messenger)" to "(shared content: open Messenger)",
    "⤴ a remonté un message" to "⤴ bumped a message",
    "(photo éphémère : ouvre Messenger)" to "(disappearing photo: open Messenger)",
    "📷 Photo éphémère : ouvre Instagram pour la voir" to "📷 Disappearing photo: open Instagram to see it",
    "🎬 Vidéo éphémère : ouvre Instagram pour la voir" to "🎬 Disappearing video: open Instagram to see it",
    "(pièce jointe non prise en charge)" to "(unsupported attachment)",
    "📞 Appel Signal : réponds sur le téléphone" to "📞 Signal call: answer on the phone",
    "📞 Appel de groupe Signal" to "📞 Signal group call",
    "🔐 Le numéro de sécurité de cette personne a changé" to "🔐 This person's safety number changed",
    "👁 Média à vue unique : ouvre Signal sur le téléphone pour le voir" to "👁 View-once media: open Signal on the phone to see it",
    "💸 Paiement Signal : ouvre Signal sur le téléphone" to "💸 Signal payment: open Signal on the phone",
    "🎁 Badge cadeau : ouvre Signal sur le téléphone" to "🎁 Gift badge: open Signal on the phone",
    "⏱ Messages éphémères désactivés" to "⏱ Disappearing messages off",
    "⚠ Un message n'a pas pu être déchiffré : vérifie dans Signal sur le téléphone" to "⚠ A message couldn't be decrypted: check Signal on the phone",
    "⏳ Message en attente (ouvre WhatsApp sur le téléphone s'il n'arrive pas)" to "⏳ Waiting for this message (open WhatsApp on the phone if it doesn't arrive)",
    "👁 Message à vue unique : ouvre WhatsApp sur le téléphone" to "👁 View-once message: open WhatsApp on the phone",
    "(vote dans Signal)" to "(vote in Signal)",
    "(vote sur le téléphone)" to "(vote on the phone)",
    "Demande de message" to "Message request",
    "Messages enregistrés" to "Saved Messages",
    "Note à moi-même" to "Note to Self",
    "Compte supprimé" to "Deleted Account",
    "Groupe" to "Group",
    "Conversation Messenger" to "Messenger conversation",
    "Conversation Instagram" to "Instagram conversation",
    "Conversation WhatsApp" to "WhatsApp conversation",
    "Conversation Signal" to "Signal conversation",
    "Conversation Telegram" to "Telegram conversation",
    "Conversation X" to "X conversation",
    "Conversation LinkedIn" to "LinkedIn conversation",
)

/** Préfixes de texte pont ; la suite est traduite à son tour. */
val PONT_DEBUTS: List<Pair<String, String>> = listOf(
    "↗️ Message transféré" to "↗️ Forwarded message",
    "↗ Transféré de " to "↗ Forwarded from ",
    "📊 Sondage : " to "📊 Poll: ",
    "⏱ Messages éphémères : " to "⏱ Disappearing messages: ",
    "👤 Contact : " to "👤 Contact: ",
    "👥 Contacts : " to "👥 Contacts: ",
    "Demande de message · " to "Message request · ",
    "↪ Vous : " to "↪ You: ",
)

/** Fins de texte pont. */
val PONT_FINS: List<Pair<String, String>> = listOf(
    "(vote dans Signal)" to "(vote in Signal)",
    "(vote sur le téléphone)" to "(vote on the phone)",
)

/**
 * Built once, for constant-time lookups in ligneEn. It must stay below PONT_EXACTS, because the
 * top-level properties of a file are initialized in the order they are written. If two pairs ever
 * shared a French key, toMap would keep the later one.
 */
private val PONT_EXACTS_MAP: Map<String, String> = PONT_EXACTS.toMap()

/** Le texte français `fr` en anglais si la langue anglaise est active
 *  et que la traduction existe, sinon `fr` tel quel. */
fun t(fr: String): String {
    // Under French, or under auto on a French phone, the argument is returned without any lookup.
    if (!Langue.anglais) return fr
    // The lookup is on the exact string, spaces and punctuation included. Callers must therefore
    // pass the template before formatting it: t("Votre %s ne semble pas connecté.") gives "Your %s
    // doesn't seem connected.", while an already formatted sentence finds no entry and stays
    // French.
    return ANGLAIS[fr] ?: fr
}

/** Traduit un libellé système du pont (clés de [PONT_SYSTEME]). */
fun texteSysteme(code: String): String? {
    // Returns the French wording, or null for an unknown code, whatever the active language. It is
    // a linear search, first match wins. Each French text here is also a key of PONT_EXACTS, so
    // passing the result through traduirePont gives the English. For example, call gives 📞 Appel,
    // which then becomes 📞 Call.
    return PONT_SYSTEME.firstOrNull { it.first == code }?.second
}

/**
 * Traduit vers l'anglais un texte pont en français, ligne par ligne ;
 * une ligne inconnue reste telle quelle. Sous le français, le texte est
 * rendu tel quel.
 *
 * [service] traduit en plus les formes système propres aux services
 * ([PONT_FORMES_SERVICE]), seulement pour un texte d'une seule ligne.
 */
fun traduirePont(texte: String, service: Boolean = false): String {
    // The language is checked first, so French users skip all the line parsing below.
    if (!Langue.anglais) return texte
    // service passes through unchanged; traduirePontEn decides where it applies.
    return traduirePontEn(texte, service)
}

/** Traduction vers l'anglais par la table (voir [traduirePont]), sans
 *  vérifier la langue active. */
fun traduirePontEn(texte: String, service: Boolean = false): String {
    // A shortcut only: the line path below would also return an empty line unchanged.
    if (texte.isEmpty()) return texte
    // Each line is translated on its own and the newlines are kept, so "📷 Photo\nMessage retiré"
    // becomes "📷 Photo\nMessage removed". The service patterns are offered only when the whole
    // text is a single line. In a text of several lines they are never tried, even on a line that
    // would fit one of them.
    return texte.split('\n').joinToString("\n") { ligneEn(it, service && '\n' !in texte) }
}

/** Formes système propres aux services, traduites seulement avec `service`. */
val PONT_FORMES_SERVICE: List<Pair<String, String>> = listOf(
    "{a} a renommé le groupe : {b}" to "{a} renamed the group: {b}",
    "{a} a ajouté {b}" to "{a} added {b}",
    "{a} a retiré {b}" to "{a} removed {b}",
)

/**
 * Tries, in this order, an exact text, a known prefix, a quoted reply, the actor patterns and the
 * known endings, and returns the first result that applies. A line that none of them fits comes
 * back unchanged. Every recursive call passes false for service, so the service patterns apply
 * only to the top-level line.
 */
private fun ligneEn(l: String, service: Boolean): String {
    // An exact match ends the search at once. For example, Message retiré gives Message removed
    // without looking at any prefix or pattern.
    PONT_EXACTS_MAP[l]?.let { return it }
    // Prefixes are tried in list order, and the first one that matches and passes the boundary
    // test decides the line. A prefix that fails the test lets the loop go on to the next one.
    for ((fr, en) in PONT_DEBUTS) {
        // Case-sensitive comparison of the French prefix, emoji and spacing included.
        if (l.startsWith(fr)) {
            // The text after the prefix. For ↗️ Message transféré alone it is empty, which passes
            // the test below. For ↗️ Message transférés it is s, which fails the test, so that
            // line is not treated as a forwarded message.
            val suite = l.substring(fr.length)
            // Un préfixe sans espace final doit être suivi d'un blanc ou de la fin.
            if (!fr.endsWith(' ') && suite.isNotEmpty() && !suite[0].isWhitespace()) continue
            // The rest is translated as a line of its own, so "↪ Vous : Message supprimé" gives "↪
            // You: " followed by "Message deleted". A rest that no rule changes, such as a sender
            // name after "↗ Transféré de ", is kept as written.
            return en + ligneEn(suite, false)
        }
    }
    // Ligne de réponse citée : on traduit le corps et on garde le préfixe.
    if (l.startsWith("↪ ")) {
        // Drops the arrow and its space, two characters, leaving the sender and the body.
        val r = l.substring(2)
        // Only the first " : " separates sender from body, so a body that contains " : " stays
        // whole. A sender name that contains one would be split at that point.
        val i = r.indexOf(" : ")
        // With no separator there is no sender part; the whole quoted text is tried further down.
        if (i >= 0) {
            // Skips the three characters of " : ".
            val corps = r.substring(i + 3)
            // The body goes through every rule, including the prefixes and this reply rule again.
            val tr = ligneEn(corps, false)
            // The line is rebuilt with the English colon only when the body changed: "↪ Alice :
            // Message supprimé" becomes "↪ Alice: Message deleted", while "↪ Alice : salut" goes
            // on to the next attempt.
            if (tr != corps) return "↪ " + r.substring(0, i) + ": " + tr
        }
        // Second attempt, on the whole quoted text. It covers replies with no sender part or with
        // an unchanged body; for example, "↪ Message retiré" gives "↪ Message removed".
        val tr = ligneEn(r, false)
        // The arrow and its space are put back in front of the translated text.
        if (tr != r) return "↪ $tr"
        // A quoted line that no rule changes is returned here. At this level it never reaches the
        // patterns or endings below; they apply to it only through the recursive calls above.
        return l
    }
    // Formes à acteurs, puis fins de texte.
    val gabarits = if (service) PONT_FORMES + PONT_FORMES_SERVICE else PONT_FORMES
    // Patterns are tried in list order.
    for ((fr, en) in gabarits) {
        // The first pattern that fits decides; forme returns null for every pattern that does not.
        forme(l, fr, en)?.let { return it }
    }
    // Endings are checked last, only when no pattern fit: "Sondage (vote dans Signal)" becomes
    // "Sondage (vote in Signal)".
    for ((fr, en) in PONT_FINS) {
        // Exactly the length of the French ending is dropped from the end, so the text before it
        // is kept unchanged.
        if (l.endsWith(fr)) return l.dropLast(fr.length) + en
    }
    // Unknown lines, such as names and free text, stay in French.
    return l
}

/** Formes du pont avec acteurs ({a}, {b}) et leur anglais. */
val PONT_FORMES: List<Pair<String, String>> = listOf(
    "📞 {a} a lancé un appel" to "📞 {a} started a call",
    "{a} a quitté le groupe" to "{a} left the group",
    "{a} a rejoint le groupe" to "{a} joined the group",
    "{a} a changé l'image du groupe" to "{a} changed the group image",
    "{a} a changé la photo du groupe" to "{a} changed the group photo",
    "{a} a retiré la photo du groupe" to "{a} removed the group photo",
    "{a} a épinglé un message" to "{a} pinned a message",
    "{a} est maintenant sur Telegram" to "{a} is now on Telegram",
    "{a} a créé le groupe « {b} »" to "{a} created the group “{b}”",
    "{a} a renommé le groupe « {b} »" to "{a} renamed the group “{b}”",
    "Canal « {a} » créé" to "Channel “{a}” created",
    "👥 Invitation au groupe « {a} »" to "👥 Group invite “{a}”",
    "(message non pris en charge : ouvre {a})" to "(unsupported message: open {a})",
)

/** Compare un texte concret à une forme du pont ; les acteurs sont
 *  repris dans l'anglais (voir [noms]). Null si le texte ne suit pas
 *  la forme. */
private fun forme(l: String, fr: String, en: String): String? {
    // Découpe le motif au niveau des {x}.
    val parties = mutableListOf<String>()
    // Placeholders in order of appearance. The literals in parties always number one more than
    // these.
    val vars = mutableListOf<String>()
    // The part of the French pattern still to be split.
    var motif = fr
    while (true) {
        // Each placeholder is read as exactly three characters, a brace, one letter and a brace,
        // so patterns must use one-letter names such as {a} and {b}.
        val i = motif.indexOf('{')
        // No more braces: what remains is the final literal.
        if (i < 0) {
            // The last literal, possibly empty, closes the list.
            parties.add(motif)
            // Leaves the loop once the last literal has been added.
            break
        }
        // The literal before the placeholder. It is empty when the pattern starts with a
        // placeholder, as in {a} a quitté le groupe.
        parties.add(motif.substring(0, i))
        // Splitting "{a} a créé le groupe « {b} »" gives the parties "", " a créé le groupe « "
        // and " »", and the vars {a} and {b}.
        vars.add(motif.substring(i, i + 3))
        // Continues after the three-character placeholder.
        motif = motif.substring(i + 3)
    }
    // The leading literal must match. An empty one, as in most of the patterns, matches any line.
    if (!l.startsWith(parties[0])) return null
    // What is still to be matched after the leading literal.
    var reste = l.substring(parties[0].length)
    // One capture per placeholder, lined up with vars by position when matching succeeds.
    val captures = mutableListOf<String>()
    // Each later literal ends the capture of the placeholder just before it.
    for (k in 1 until parties.size) {
        // The literal that closes the current capture.
        val borne = parties[k]
        // The last literal must be a suffix, so the last capture takes everything up to it, even
        // if that literal also appears earlier in the line.
        if (k == parties.size - 1) {
            // A line without the final literal, such as the closing " »", does not follow the
            // pattern.
            if (!reste.endsWith(borne)) return null
            // Everything between the previous literal and the suffix.
            captures.add(reste.substring(0, reste.length - borne.length))
        } else {
            // A middle literal is found at its first occurrence, so the capture before it is as
            // short as possible. In "Alice, Bob a créé le groupe « Chalet »", the text up to " a
            // créé le groupe « " gives {a} = "Alice, Bob", and the suffix " »" then leaves {b} =
            // "Chalet".
            val i = reste.indexOf(borne)
            // A missing middle literal means the line does not follow the pattern.
            if (i < 0) return null
            // The capture runs up to the literal, not including it.
            captures.add(reste.substring(0, i))
            // Matching resumes after the literal, so literals are found in order and never
            // overlap.
            reste = reste.substring(i + borne.length)
        }
    }
    // A blank capture rejects the pattern, so " a quitté le groupe" with nothing before it is not
    // read as someone leaving.
    if (captures.any { it.isBlank() }) return null
    // Starts from the English pattern, which uses the same placeholders.
    var resultat = en
    // Each placeholder is replaced by its capture after passing it through noms, so the traced
    // example gives "Alice, Bob created the group “Chalet”".
    vars.zip(captures).forEach { (v, c) ->
        resultat = resultat.replace(v, noms(c))
    }
    // The English line, with the actor names carried over.
    return resultat
}

/** Traduit « Quelqu'un » dans une liste de noms séparés par « , ». */
private fun noms(v: String): String {
    // A single name is compared whole and case-sensitively, so only the two exact spellings
    // change.
    if (!v.contains(", ")) {
        // For example, Quelqu'un gives Someone, quelqu'un gives someone, and Alice stays Alice.
        return if (v == "Quelqu'un") "Someone" else if (v == "quelqu'un") "someone" else v
    }
    // A list is split on ", " and each name is translated on its own, so "Quelqu'un, Alice"
    // becomes "Someone, Alice". A name that itself contains ", " is split too, but its parts are
    // only compared, never altered, so they are rejoined as written.
    return v.split(", ").joinToString(", ") {
        if (it == "Quelqu'un") "Someone" else if (it == "quelqu'un") "someone" else it
    }
}
