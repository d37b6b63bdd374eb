/*
 * Keeps the app up to date outside a store. A background check fetches a small JSON description of
 * the latest release, stores it in private preferences and exposes it as Compose state. An
 * explicit request downloads the APK into the cache, verifies it and hands it to PackageInstaller,
 * whose result comes back as a broadcast handled by statut. Network and file work runs on a shared
 * IO scope that switches to the main dispatcher before touching etat. A check and a download never
 * overlap, because both refuse to start while tache is active; before charger runs, codeInstalle
 * is 0 and app is null.
 */
package ca.dalrilio.android

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.IntentCompat
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Mise à jour directe : un fichier version.json annonce la dernière version, et l'APK
 * téléchargé est vérifié (empreinte, paquet, version, certificat) avant l'installation.
 */
object MiseAJour {

    /**
     * Preference file and keys. CLE_JSON holds the raw text of the last fetched description so
     * charger can rebuild disponible offline, CLE_IGNOREE holds the postponed version code, and
     * CLE_VERIF holds the time in milliseconds of the last successful check.
     */
    private const val PREFS = "mise_a_jour"
    private const val CLE_JSON = "version_json"
    private const val CLE_IGNOREE = "ignoree"
    private const val CLE_VERIF = "derniere_verif"
    /**
     * Action set on the status intent given to the install session; that intent targets
     * MiseAJourRecepteur.
     */
    private const val ACTION_STATUT = "ca.dalrilio.android.MISE_A_JOUR_STATUT"

    /**
     * Six hours in milliseconds (21,600,000) between automatic checks. TAILLE_MAX is 400 MiB, or
     * 419,430,400 bytes, and bounds both the announced size and the bytes actually read.
     */
    private val INTERVALLE = 6 * 60 * 60 * 1000L
    private const val TAILLE_MAX = 400L * 1024 * 1024

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later jobs can still
     * launch. tache holds only the latest check or download.
     */
    private val portee = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var tache: Job? = null

    /**
     * Telechargement, Verification, Permission and Installation count as running (see enCours).
     * Running states block new checks and keep the card visible.
     */
    sealed interface Etat {
        data object Repos : Etat
        data object Recherche : Etat
        /** Fraction entre 0 et 1, ou -1 quand la taille totale est inconnue. */
        data class Telechargement(val fraction: Float) : Etat
        data object Verification : Etat
        data object Permission : Etat
        data object Installation : Etat
        data object AJour : Etat
        data class Erreur(val message: String) : Etat
    }

    /**
     * Compose state, so composables reading these recompose. disponible is only set to a version
     * VersionDispo.plusRecente accepts against codeInstalle, and ignoree is 0 when nothing is
     * postponed.
     */
    var disponible by mutableStateOf<VersionDispo?>(null)
        private set
    var etat by mutableStateOf<Etat>(Etat.Repos)
        private set
    var ignoree by mutableStateOf(0L)
        private set

    /**
     * Plain fields, not observed by Compose, and filled by charger.
     */
    var codeInstalle: Long = 0
        private set
    var nomInstalle: String = ""
        private set
    var debug: Boolean = false
        private set

    private var app: Context? = null

    /**
     * Keeps the application context rather than ctx, since this object lives for the whole
     * process. A failed package lookup leaves codeInstalle and nomInstalle unchanged.
     */
    fun charger(ctx: Context) {
        val context = ctx.applicationContext
        app = context
        debug = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            codeInstalle = PackageInfoCompat.getLongVersionCode(info)
            nomInstalle = info.versionName.orEmpty()
        } catch (_: Exception) {
        }
        // Restores the stored description and drops it if it is no longer newer than the installed
        // build, e.g. once that update is installed.
        val prefs = prefs(context)
        ignoree = prefs.getLong(CLE_IGNOREE, 0)
        disponible = prefs.getString(CLE_JSON, null)
            ?.let(VersionDispo::lire)
            ?.takeIf { VersionDispo.plusRecente(it, codeInstalle) }
        // Plus de mise à jour en attente : les APK restés en cache sont effacés.
        if (disponible == null) dossier(context).deleteRecursively()
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun dossier(ctx: Context) = File(ctx.cacheDir, "mise-a-jour")

    private fun fichier(ctx: Context, v: VersionDispo) = File(dossier(ctx), "dalrilio-${v.versionCode}.apk")

    /**
     * Debug builds never show the card. Example: with ignoree 42 and announced version 42, the
     * card is hidden while etat is Repos but stays shown during Telechargement, Verification,
     * Permission or Installation.
     */
    val carteVisible: Boolean
        get() {
            val d = disponible ?: return false
            if (debug) return false
            if (!VersionDispo.plusRecente(d, codeInstalle)) return false
            return d.versionCode != ignoree || enCours(etat)
        }

    private fun enCours(e: Etat) = e is Etat.Telechargement || e == Etat.Verification || e == Etat.Permission || e == Etat.Installation

    /**
     * Skips the network when the last successful check is under six hours old. A negative
     * difference, e.g. after the clock was set back, falls outside 0..<INTERVALLE and triggers a
     * check.
     */
    fun auDemarrage(ctx: Context) {
        if (debug) return
        val context = ctx.applicationContext
        val dernier = prefs(context).getLong(CLE_VERIF, 0)
        val depuis = System.currentTimeMillis() - dernier
        if (depuis in 0..<INTERVALLE) return
        verifier(ctx, manuel = false)
    }

    /**
     * An automatic check is silent: failures leave etat unchanged. A manual check shows Recherche,
     * then AJour, Repos or Erreur.
     */
    fun verifier(ctx: Context, manuel: Boolean) {
        val context = ctx.applicationContext
        // Leaving early here means a running download's progress state is never overwritten by a
        // check.
        if (tache?.isActive == true) return
        if (enCours(etat)) return
        if (manuel) etat = Etat.Recherche

        tache = portee.launch {
            // Any exception, including the IllegalArgumentException from ouvrir's require, becomes
            // null and is handled like an unreachable server.
            val resultat = try {
                lireVersion()
            } catch (_: Exception) {
                null
            }
            withContext(Dispatchers.Main) {
                if (resultat == null) {
                    if (manuel) etat = Etat.Erreur(t("Impossible de joindre depot-dalrilio.example. Réessaie plus tard."))
                    return@withContext
                }
                val (dispo, brut) = resultat
                // The check time is stored only on success, so a failed automatic check is retried
                // at the next auDemarrage.
                prefs(context).edit()
                    .putLong(CLE_VERIF, System.currentTimeMillis())
                    .putString(CLE_JSON, brut)
                    .apply()
                disponible = dispo.takeIf { VersionDispo.plusRecente(it, codeInstalle) }
                if (manuel) {
                    etat = if (disponible != null) Etat.Repos else Etat.AJour
                    // Une recherche manuelle annule un « plus tard » précédent.
                    if (disponible != null) remettre(context, 0)
                }
            }
        }
    }

    /**
     * The query parameter is the current minute since the epoch, e.g. 1,700,000,000,000 ms gives
     * t=28333333. Each minute therefore gets a distinct URL that caches have not stored. A non-200
     * answer or an unparsable body yields null.
     */
    private fun lireVersion(): Pair<VersionDispo, String>? {
        val connexion = ouvrir("${VersionDispo.ADRESSE_VERSION}?t=${System.currentTimeMillis() / 60_000}")
        try {
            if (connexion.responseCode != 200) return null
            // Reads at most 64 KiB; a longer body is cut and left to VersionDispo.lire.
            val brut = connexion.inputStream.use { it.readNBytesCompat(64 * 1024) }.toString(Charsets.UTF_8)
            val dispo = VersionDispo.lire(brut) ?: return null
            return dispo to brut
        } finally {
            connexion.disconnect()
        }
    }

    /**
     * The address is checked without its query string. Redirects are not followed, so a 3xx answer
     * surfaces as a non-200 code.
     */
    private fun ouvrir(adresse: String): HttpURLConnection {
        require(VersionDispo.adresseSure(adresse.substringBefore('?')))
        return (URL(adresse).openConnection() as HttpURLConnection).apply {
            connectTimeout = 6_000
            readTimeout = 10_000
            instanceFollowRedirects = false
            setRequestProperty("User-Agent", "Dalrilio-Android/$nomInstalle")
            setRequestProperty("Cache-Control", "no-cache")
        }
    }

    /**
     * Postpones only the currently announced version code, so a version with a different code
     * shows the card again. Does nothing while app is null.
     */
    fun plusTard() {
        val d = disponible ?: return
        app?.let { remettre(it, d.versionCode) }
    }

    private fun remettre(ctx: Context, code: Long) {
        ignoree = code
        prefs(ctx).edit().putLong(CLE_IGNOREE, code).apply()
    }

    /**
     * Any failure to read the network state counts as not metered.
     */
    fun reseauMobile(ctx: Context): Boolean = try {
        ctx.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered == true
    } catch (_: Exception) {
        false
    }

    /**
     * Shows progress with an unknown size at once, then runs download, hashing and verification
     * off the main thread.
     */
    fun mettreAJour(ctx: Context) {
        val context = ctx.applicationContext
        val d = disponible ?: return
        if (debug) return
        if (tache?.isActive == true) return

        etat = Etat.Telechargement(-1f)
        tache = portee.launch {
            val dest = fichier(context, d)
            // erreur is null only when verifierApk accepts the file. Any exception other than
            // cancellation becomes the generic download message.
            val erreur = try {
                // Un APK déjà complet et intègre n'est pas retéléchargé.
                if (!dest.isFile || sha256(dest) != d.sha256) telecharger(d, dest)
                withContext(Dispatchers.Main) { etat = Etat.Verification }
                verifierApk(context, d, dest)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                t("Le téléchargement a échoué. Vérifie ta connexion et réessaie.")
            }
            withContext(Dispatchers.Main) {
                if (erreur != null) {
                    // A rejected file is deleted, so the next attempt downloads it again instead
                    // of reusing it.
                    dest.delete()
                    etat = Etat.Erreur(erreur)
                } else {
                    installer(context)
                }
            }
        }
    }

    /**
     * Clearing the whole cache folder first leaves only the APK being fetched in it.
     */
    private suspend fun telecharger(d: VersionDispo, dest: File) {
        dest.parentFile?.let {
            it.deleteRecursively()
            it.mkdirs()
        }
        val connexion = ouvrir(d.url)
        try {
            connexion.readTimeout = 30_000
            if (connexion.responseCode != 200) throw IOException("HTTP ${connexion.responseCode}")
            // Falls back to the announced size when the server sends no length. If neither is
            // positive, total stays at or below zero and progress is reported as -1.
            val total = connexion.contentLengthLong.takeIf { it > 0 } ?: d.taille
            if (total > TAILLE_MAX) throw IOException("trop gros")

            // Data goes to a .partiel file that is renamed only after the stream ends, so dest
            // appears only once the download has finished.
            val temp = File(dest.path + ".partiel")
            connexion.inputStream.use { entree ->
                temp.outputStream().use { sortie ->
                    val tampon = ByteArray(64 * 1024)
                    var lu = 0L
                    var pourcent = -1
                    while (true) {
                        // Checks for cancellation between reads, so a cancelled job stops within
                        // one 64 KiB buffer.
                        currentCoroutineContext().ensureActive()
                        val n = entree.read(tampon)
                        if (n < 0) break
                        sortie.write(tampon, 0, n)
                        lu += n
                        // Also enforced on the bytes actually read, since the announced length may
                        // be missing or wrong.
                        if (lu > TAILLE_MAX) throw IOException("trop gros")
                        // etat is updated only when the whole percentage changes. E.g. with total
                        // 50,000,000 and lu 1,500,000, the percentage is 3 and the fraction 0.03,
                        // which gives at most about 101 updates. With an unknown total, only the
                        // first pass changes it.
                        val nouveau = if (total > 0) (lu * 100 / total).toInt() else -1
                        if (nouveau != pourcent) {
                            pourcent = nouveau
                            val fraction = if (total > 0) (lu.toFloat() / total).coerceIn(0f, 1f) else -1f
                            withContext(Dispatchers.Main) { etat = Etat.Telechargement(fraction) }
                        }
                    }
                }
            }
            // A failed rename is turned into an exception, so the generic download error is shown.
            if (!temp.renameTo(dest)) throw IOException("renommage")
        } finally {
            connexion.disconnect()
        }
    }

    /** Message d'erreur (intégrité, paquet, version, certificat) ou null si l'APK est sain. */
    private fun verifierApk(ctx: Context, d: VersionDispo, fichier: File): String? {
        // The hash is checked again here because installer also calls this on a file that may have
        // sat in the cache.
        if (sha256(fichier) != d.sha256) {
            return t("Le fichier téléchargé ne correspond pas à son empreinte SHA-256. Rien n'a été installé.")
        }

        // API 28 and later report certificates through signingInfo; older releases fill only the
        // deprecated signatures array.
        val pm = ctx.packageManager
        @Suppress("DEPRECATION")
        val drapeauxCertificat = if (Build.VERSION.SDK_INT >= 28) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        val archive = pm.getPackageArchiveInfo(fichier.path, drapeauxCertificat)
            ?: return t("Le fichier téléchargé n'est pas un APK valide. Rien n'a été installé.")

        // Package name and version code come from the archive itself, independently of the values
        // in the description.
        if (archive.packageName != ctx.packageName) {
            return t("Le fichier téléchargé n'est pas Dalrilio. Rien n'a été installé.")
        }
        if (PackageInfoCompat.getLongVersionCode(archive) <= codeInstalle) {
            return t("Le fichier téléchargé n'est pas plus récent que la version installée.")
        }

        // Compare les certificats de l'archive à ceux de l'app installée.
        @Suppress("DEPRECATION")
        val installe = pm.getPackageInfo(ctx.packageName, drapeauxCertificat)
        val dansArchive = certificats(archive)
        val dansInstalle = certificats(installe)
        // The APK passes when at least one certificate digest is shared. An empty set on either
        // side, e.g. from a null signingInfo, means rejection.
        if (dansArchive.isEmpty() || dansInstalle.isEmpty() || dansArchive.intersect(dansInstalle).isEmpty()) {
            return t("Cette mise à jour n'est pas signée par le même certificat que la Dalrilio installée : Android la refuserait. Rien n'a été installé.")
        }
        return null
    }

    /**
     * Returns hex SHA-256 digests of the certificates. With several signers, only the current ones
     * are used. With one signer, the rotation history is used, so past certificates of a rotated
     * key also count.
     */
    private fun certificats(pi: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= 28) {
            val info = pi.signingInfo ?: return emptySet()
            if (info.hasMultipleSigners()) info.apkContentsSigners else info.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION")
            pi.signatures
        }
        return signatures.orEmpty().map { sig ->
            MessageDigest.getInstance("SHA-256").digest(sig.toByteArray()).hex()
        }.toSet()
    }

    /**
     * Streams the file in 64 KiB chunks instead of loading it whole. The comparison with d.sha256
     * is an exact match against lowercase hex.
     */
    private fun sha256(fichier: File): String {
        val empreinte = MessageDigest.getInstance("SHA-256")
        fichier.inputStream().use { flux ->
            val tampon = ByteArray(64 * 1024)
            while (true) {
                val lu = flux.read(tampon)
                if (lu < 0) break
                empreinte.update(tampon, 0, lu)
            }
        }
        return empreinte.digest().hex()
    }

    /**
     * Gives two lowercase hex digits per byte; a negative Byte prints as its unsigned value, e.g.
     * -1 gives ff.
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    /** Vrai si l'app peut demander l'installation d'un APK. */
    fun installationPermise(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    /**
     * NEW_TASK is added because ctx may be the application context rather than an activity.
     */
    fun ouvrirAutorisation(ctx: Context) {
        val precis = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            ctx.startActivity(precis)
        } catch (_: Exception) {
            // Écran ciblé indisponible : repli sur les réglages de sécurité.
            ctx.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Repris au retour des réglages : l'autorisation peut avoir été accordée pendant l'absence. */
    fun auRetour(ctx: Context) {
        // Acts only when the flow stopped at Permission; otherwise returning from the settings
        // changes nothing.
        if (etat == Etat.Permission && installationPermise(ctx)) {
            val context = ctx.applicationContext
            installer(context)
        }
    }

    /**
     * Returns to Repos if the APK has left the cache. Stops at Permission when installs from this
     * app are not allowed, so auRetour can resume later.
     */
    fun installer(ctx: Context) {
        val d = disponible ?: return
        val fichier = fichier(ctx, d)
        if (!fichier.isFile) {
            etat = Etat.Repos
            return
        }
        if (!installationPermise(ctx)) {
            etat = Etat.Permission
            return
        }
        etat = Etat.Installation

        // Unlike downloads, this job is not stored in tache. On success, etat stays Installation
        // until statut receives the session result.
        portee.launch {
            val erreur = try {
                // Revérifie l'APK juste avant de l'installer.
                verifierApk(ctx, d, fichier) ?: run {
                    session(ctx, fichier)
                    null
                }
            } catch (_: Exception) {
                t("L'installation n'a pas pu commencer.")
            }
            if (erreur != null) {
                withContext(Dispatchers.Main) { etat = Etat.Erreur(erreur) }
            }
        }
    }

    /**
     * Copies the APK into a full-install session limited to this package name. It syncs the
     * written data before committing with a broadcast for the result.
     */
    private fun session(ctx: Context, fichier: File) {
        val installeur = ctx.packageManager.packageInstaller
        val parametres = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(ctx.packageName)
            setSize(fichier.length())
        }
        val id = installeur.createSession(parametres)
        installeur.openSession(id).use { session ->
            session.openWrite("dalrilio.apk", 0, fichier.length()).use { sortie ->
                fichier.inputStream().use { entree -> entree.copyTo(sortie, 64 * 1024) }
                session.fsync(sortie)
            }
            val intent = Intent(ctx, MiseAJourRecepteur::class.java).setAction(ACTION_STATUT)
            // The session id doubles as the request code, so each session gets its own
            // PendingIntent. On API 31 and later, the intent must be mutable for the installer to
            // add its status extras.
            val marque = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            session.commit(PendingIntent.getBroadcast(ctx, id, intent, marque).intentSender)
        }
    }

    internal fun statut(ctx: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE and so ends in the generic error
        // branch.
        val statut = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (statut) {
            // The system asks for user confirmation through the activity it supplies, which is
            // started here. etat stays Installation meanwhile.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val autorisation = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                if (autorisation != null) {
                    try {
                        ctx.startActivity(autorisation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (_: Exception) {
                        etat = Etat.Erreur(t("L'installation n'a pas pu commencer."))
                    }
                }
            }
            // Succès : l'APK sera effacé par charger au prochain lancement.
            PackageInstaller.STATUS_SUCCESS -> etat = Etat.Repos
            // The user declining the confirmation returns to Repos without an error message.
            PackageInstaller.STATUS_FAILURE_ABORTED -> etat = Etat.Repos
            PackageInstaller.STATUS_FAILURE_CONFLICT ->
                etat = Etat.Erreur(t("Android refuse cette mise à jour : elle n'est pas signée par le même certificat que la Dalrilio installée."))
            else -> {
                val detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                etat = Etat.Erreur(t("L'installation a échoué.") + (detail?.let { " ($it)" }.orEmpty()))
            }
        }
    }

    /**
     * Only resets the displayed state; nothing here acts on a session already committed.
     */
    fun annulerInstallation() {
        if (etat == Etat.Installation || etat == Etat.Permission) etat = Etat.Repos
    }

    /**
     * Clears only dismissable messages; running states are kept.
     */
    fun effacerMessage() {
        if (etat is Etat.Erreur || etat == Etat.AJour) etat = Etat.Repos
    }

    /**
     * Reads until end of stream or max bytes, never asking for more than the remaining room, so
     * the result is at most max bytes long.
     */
    private fun java.io.InputStream.readNBytesCompat(max: Int): ByteArray {
        val sortie = java.io.ByteArrayOutputStream()
        val tampon = ByteArray(8192)
        while (sortie.size() < max) {
            val lu = read(tampon, 0, minOf(tampon.size, max - sortie.size()))
            if (lu < 0) break
            sortie.write(tampon, 0, lu)
        }
        return sortie.toByteArray()
    }

}
