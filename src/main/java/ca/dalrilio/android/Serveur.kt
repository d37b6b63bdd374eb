package ca.dalrilio.android

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.json.JSONObject

// Nom d'hôte annoncé dans la poignée de main TLS
private const val ETIQUETTE = "dalrilio-serveur"

/**
 * Version tag of the protocol.
 */
private const val VERSION_PROTOCOLE = "dalrilio/1"

const val PORT_PAR_DEFAUT = 47800

/**
 * 10 * 60 * 1000 = 600 000 ms, ten minutes.
 */
private const val FRAICHEUR_MS = 10 * 60 * 1000L

/**
 * 256 * 1024 = 262 144 bytes.
 */
private const val MORCEAU_DEPOT = 256 * 1024

// Silence autorisé par trame
internal const val SILENCE_MAX_MS = 90_000

// Fenêtre laissée à la poignée de main et à la première trame du serveur
private const val ACCUEIL_MS = 20_000

// HMAC-SHA256 du message, avec le code comme clé.
internal fun hmac(code: String, message: String): ByteArray {
    val mac = Mac.getInstance("HmacSHA256")
    // The key is taken as US-ASCII bytes, while the message is hashed as UTF-8.
    mac.init(SecretKeySpec(code.toByteArray(Charsets.US_ASCII), "HmacSHA256"))
    return mac.doFinal(message.toByteArray(Charsets.UTF_8))
}

/**
 * Masking with 0xff keeps negative bytes at two digits, e.g. -1 gives "ff", not "ffffffff".
 */
internal fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it.toInt() and 0xff) }

internal fun deHex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toIntOrNull(16)?.toByte() ?: 0 }

// Message d'erreur d'une trame : `texte` s'il est renseigné, sinon `erreur`.
internal fun erreurDe(v: JSONObject): String? =
    if (!v.has("erreur")) null else chaine(v, "texte").ifEmpty { chaine(v, "erreur") }

// « [fd00::1]:47800 » → « fd00::1 » et 47800. Les `:` d'une adresse nue (IPv6)
// n'ont rien à voir avec un port.
fun hotePort(adresse: String): Pair<String, Int> {
    // Anything non-numeric or outside 1..65535 throws.
    fun port(s: String): Int = s.toIntOrNull()?.takeIf { it in 1..65535 }
        ?: throw IOException(t("port invalide") + " : $s")

    val a = adresse.trim()
    if (a.isEmpty()) throw IOException(t("adresse vide"))
    if (a.startsWith("[")) {
        val fermant = a.indexOf(']')
        if (fermant < 0) throw IOException(t("adresse invalide") + " : $a")
        val reste = a.substring(fermant + 1)
        // "[fd00::1]" alone gets PORT_PAR_DEFAUT; text after ']' that does not start with ':' is
        // ignored.
        return a.substring(1, fermant) to
            if (reste.startsWith(":")) port(reste.drop(1)) else PORT_PAR_DEFAUT
    }
    // Exactly one ':' means host:port. Two or more mean a bare IPv6 address, so "fd00::1" keeps
    // the default port.
    if (a.count { it == ':' } == 1) return a.substringBefore(':') to port(a.substringAfter(':'))
    return a to PORT_PAR_DEFAUT
}

// Ouvre la connexion et fait la poignée de main TLS, puis lit la première trame.
// `attendue`, si non nulle : la poignée de main exige cette empreinte. null = on accepte
// le certificat et on rapporte l'empreinte vue.
internal fun ouvrir(adresse: String, attendue: String?): Accueil {
    val (h, port) = hotePort(adresse)
    val adresses = try {
        InetAddress.getAllByName(h).toList()
    } catch (e: Exception) {
        throw ErreurLien(t("serveur injoignable") + " : $h " + t("introuvable"))
    }
    var sock: Socket? = null
    var dernier = ""
    // Resolved addresses are tried in order, 10 s each; the last failure's message is kept for the
    // error.
    for (a in adresses) {
        val s = Socket()
        try {
            s.connect(InetSocketAddress(a, port), 10_000)
            sock = s
            break
        } catch (e: Exception) {
            // celle-ci ne répond pas : on essaie la suivante
            dernier = e.message ?: "$e"
            try {
                s.close()
            } catch (e1: Exception) {
            }
        }
    }
    val brut = sock ?: throw ErreurLien(t("serveur injoignable") + " : $dernier")
    brut.tcpNoDelay = true
    // This 20 s read limit covers both the TLS handshake and the first frame.
    brut.soTimeout = ACCUEIL_MS
    // One-element array so the trust manager can hand the seen fingerprint back out. It is filled
    // before the comparison, so the catch below can tell a mismatch from other failures.
    val vue = arrayOfNulls<String>(1)
    val confiance = object : X509TrustManager {
        // Client certificates are always refused.
        override fun checkClientTrusted(c: Array<out X509Certificate>?, a: String?) =
            throw java.security.cert.CertificateException("client")
        override fun checkServerTrusted(c: Array<out X509Certificate>?, a: String?) {
            val feuille = c?.firstOrNull() ?: throw CertificateException("pas de certificat")
            // Only the leaf certificate counts: SHA-256 of its DER bytes, 64 lowercase hex
            // characters. The chain is not checked.
            val empreinte = hex(MessageDigest.getInstance("SHA-256").digest(feuille.encoded))
            vue[0] = empreinte
            val promise = attendue
            if (promise != null && empreinte != promise)
                throw java.security.cert.CertificateException("empreinte du serveur inattendue")
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
    val tls = try {
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(null, arrayOf<TrustManager>(confiance), SecureRandom())
        // autoClose is true, so closing the TLS socket also closes brut.
        val t = (ctx.socketFactory.createSocket(brut, ETIQUETTE, port, true) as SSLSocket)
        // TLS 1.3 only where available; otherwise the platform defaults stay.
        if (t.supportedProtocols.contains("TLSv1.3")) t.enabledProtocols = arrayOf("TLSv1.3")
        t.startHandshake()
        t
    } catch (e: Exception) {
        try {
            brut.close()
        } catch (e1: Exception) {
        }
        // une empreinte attendue qui ne correspond plus : refus explicite
        val promise = attendue
        // Only a fingerprint that was seen and differs from the expected one gets this error.
        if (promise != null && vue[0] != null && vue[0] != promise)
            throw ErreurLien(t("le certificat du serveur a changé : connexion refusée. S'il a été réinstallé, jumelle de nouveau."),
                true)
        throw ErreurLien(t("serveur injoignable") + " : " + (e.message ?: e))
    }
    // null here means checkServerTrusted never ran during the handshake.
    val empreinte = vue[0] ?: run {
        tls.close()
        throw ErreurLien(t("pas de certificat"))
    }
    val lien = Lien(tls)
    val hello = try {
        lien.lire()
    } catch (e: Exception) {
        lien.fermer()
        throw ErreurLien(t("serveur injoignable") + " : " + (e.message ?: e))
    }
    // The first frame must carry "dalrilio": "serveur".
    if (chaine(hello, "dalrilio") != "serveur") {
        lien.fermer()
        throw ErreurLien(t("ce n'est pas un serveur Dalrilio"))
    }
    brut.soTimeout = SILENCE_MAX_MS
    return Accueil(lien, empreinte, chaine(hello, "nonce"))
}

// Nom local d'un fichier distant : les 16 premiers octets du SHA-256 du chemin distant,
// en hexadécimal, plus son extension (alphanumérique ASCII, 8 caractères au plus).
internal fun nomLocal(distant: String): String {
    // 16 bytes give 32 hex characters. "a/photo.JPEG" gives "<32 hex>.JPEG" and "a/x.tar.gz" keeps
    // only "gz".
    val empreinte = hex(MessageDigest.getInstance("SHA-256").digest(distant.toByteArray()).copyOf(16))
    // Only the last path segment is looked at, so "d.d/fichier" has no extension.
    val suffixe = distant.substringAfterLast('/').let { if (it.contains('.')) it.substringAfterLast('.') else "" }
        .filter { it.isLetterOrDigit() && it.code < 128 }.take(8)
    return if (suffixe.isEmpty()) empreinte else "$empreinte.$suffixe"
}

// SHA-256 du fichier, lu en flux ; "" en cas d'erreur.
internal fun sha256Fichier(f: File): String = try {
    // 64 KiB buffer. Any failure, a missing file included, yields "".
    val h = MessageDigest.getInstance("SHA-256")
    FileInputStream(f).use { s ->
        val tampon = ByteArray(64 * 1024)
        var n = s.read(tampon)
        while (n >= 0) {
            h.update(tampon, 0, n)
            n = s.read(tampon)
        }
    }
    hex(h.digest())
} catch (e: Exception) { "" }

// Clés JSON qui désignent un chemin de fichier.
internal val CLES_CHEMINS = setOf("path", "avatar", "photo", "image", "thumb", "fichier")
