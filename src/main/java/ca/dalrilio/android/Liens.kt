package ca.dalrilio.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.Html
import android.util.Log
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Locale

/**
 * Aperçu des liens dans les messages : on trouve les URL dans le texte, on va chercher la page
 * de chaque lien et on en tire titre, résumé, site et image, avec un cache sur disque.
 *
 * La cible vient d'un message, donc d'internet : la lecture est bornée en taille, en durée et en
 * redirections, et ne va qu'à des adresses publiques.
 */
object Liens {

    private const val ETIQUETTE = "dalrilio-liens"

    // identité de navigateur courant
    private const val UA =
        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
    // identité du robot d'aperçu de Facebook, pour les hôtes nommés dans uaPour
    private const val UA_ROBOT_FB = "facebookexternalhit/1.1 (+http://www.facebook.com/externalhit_uatext.php)"

    // identité de robot pour les hôtes nommés (et leurs sous-domaines), navigateur sinon
    private fun uaPour(hote: String): String {
        val h = hote.lowercase().trimEnd('.')
        return if (listOf("facebook.com", "fb.com", "fb.watch", "instagram.com").any { h == it || h.endsWith(".$it") }) {
            UA_ROBOT_FB
        } else {
            UA
        }
    }

    private const val DELAI_MS = 5_000              // délai de connexion et de lecture
    private const val LARGEUR = 640                  // largeur maximale des vignettes
    private const val HTML_MAX = 2 * 1024 * 1024
    private const val IMAGE_MAX = 8 * 1024 * 1024

    // caractères qui terminent une URL : blancs, contrôles, symboles et émojis
    private fun horsLien(c: Char): Boolean =
        c.isWhitespace() || c.isISOControl() ||
            c in "<>\"`«»“”" || c.isSurrogate() ||
            c.code in 0x2600..0x27BF || c.code in 0x2B00..0x2BFF ||
            c.code == 0xFE0F || c.code == 0x200D || c.code == 0x200B || c.code == 0x2060

    // ponctuation en bout d'URL, qu'on retire ; une fermante n'est retirée que si elle n'est pas appariée.
    private fun finURL(suffixe: String, c: Char): Boolean = when (c) {
        '!', '\'', ',', '.', '?', '_', '*', ':', ';', '\u2026' -> true
        ')' -> suffixe.count { it == '(' } < suffixe.count { it == ')' }
        ']' -> suffixe.count { it == '[' } < suffixe.count { it == ']' }
        '}' -> suffixe.count { it == '{' } < suffixe.count { it == '}' }
        else -> false
    }

    /** Le texte sans le lien `url` (à défaut, sans le premier lien trouvé) ; le texte tel quel
     *  s'il ne contient aucun lien. */
    fun sansLien(texte: String, url: String): String {
        val trouves = trouver(texte)
        val cible = trouves.firstOrNull { it.second == url || it.second.trimEnd('/') == url.trimEnd('/') }
            ?: trouves.firstOrNull() ?: return texte
        val av = texte.substring(0, cible.first.first).trimEnd()
        var ar = texte.substring(cible.first.last + 1).trimStart()
        if (ar.all { it in "!',.?_*:;\u2026)]}" }) ar = ""
        return ((if (ar.isEmpty()) av.trimEnd(':') else av) + " " + ar).trim()
    }

    fun trouver(texte: String): List<Pair<IntRange, String>> {
        val out = ArrayList<Pair<IntRange, String>>()
        // `lowercase()` peut changer la longueur (`İ` → `i\u0307`) : les indices trouvés dans la
        // copie ne vaudraient plus sur le texte, on ne cherche donc que si la longueur est la même.
        val bas = texte.lowercase(Locale.ROOT)
        if (bas.length != texte.length) return out
        var i = 0
        while (i < texte.length) {
            // false : lien avec schéma ; true : lien sans schéma, auquel on ajoute https://
            val suite = when {
                bas.startsWith("https://", i) -> false
                bas.startsWith("http://", i) -> false
                bas.startsWith("www.", i) -> true
                else -> null
            }
            // un lien ne commence pas collé à une lettre ou un chiffre
            val avant = if (i > 0) texte[i - 1] else ' '
            if (suite != null && !avant.isLetterOrDigit() && avant !in "@._-/") {
                var fin = i
                while (fin < texte.length && !horsLien(texte[fin])) fin += 1
                while (fin > i && finURL(texte.substring(i, fin), texte[fin - 1])) fin -= 1
                val brut = texte.substring(i, fin)
                val body = if (suite) brut else brut.substringAfter("://", "")
                val hote = body.split('/', '?', '#').first()
                val ok = if (suite) hote.length > 4 && hote.substring(4).contains('.') && !hote.endsWith('.')
                         else hote.any { it.isLetterOrDigit() }
                if (ok) {
                    out += (i until fin) to if (suite) "https://$brut" else brut
                    i = maxOf(fin, i + 1)
                    continue
                }
                i += 4
                continue
            }
            i += 1
        }
        return out
    }

    /** Le premier lien du texte, ou null. */
    fun premier(texte: String): String? {
        if ("://" !in texte && !texte.contains("www.", ignoreCase = true)) return null
        return trouver(texte).firstOrNull()?.second
    }

    fun hote(url: String): String? = try {
        URI(url).host?.lowercase()?.takeIf { it.isNotEmpty() }
    } catch (e: Exception) {
        url.substringAfter("://").split('/', '?', '#', ':').firstOrNull()?.lowercase()?.takeIf { it.isNotEmpty() }
    }

    /** Adresses vers lesquelles l'application ne doit pas aller sur la foi d'un message : hôte
     *  local, réseaux privés, liens-locaux, multicast et autres plages réservées. */
    fun ipInterdite(adresse: InetAddress): Boolean {
        if (adresse.isLoopbackAddress || adresse.isSiteLocalAddress || adresse.isLinkLocalAddress ||
            adresse.isAnyLocalAddress || adresse.isMulticastAddress
        ) return true
        val o = adresse.address.map { it.toInt() and 0xFF }
        return when (adresse) {
            is Inet4Address -> o[0] == 0 ||                              // réseau courant
                o[0] == 100 && o[1] in 64..127 ||                        // 100.64/10 (CGNAT)
                o[0] == 192 && o[1] == 0 && o[2] == 0 ||                 // 192.0.0/24
                o[0] == 198 && o[1] in 18..19 ||                         // 198.18/15
                o[0] >= 240 ||                                           // réservées
                o[0] == 169 && o[1] == 254                               // lien-local
            is Inet6Address -> when {
                o[0] and 0xFE == 0xFC -> true                            // ULA fc00::/7
                o[0] == 0xFE && o[1] and 0xC0 == 0x80 -> true            // lien-local fe80::/10
                o[0] == 0xFE && o[1] and 0xC0 == 0xC0 -> true            // site-local fec0::/10
                o[0] == 0 && o[1] == 0x64 && o[2] == 0xFF && o[3] == 0x9B -> true  // 64:ff9b::/96
                o.subList(0, 10).any { it != 0 } -> false
                o[10] == 0xFF && o[11] == 0xFF ->                        // IPv4 mappée :
                    ipInterdite(                                         // l'adresse IPv4 fait foi
                        InetAddress.getByAddress(adresse.address.copyOfRange(12, 16)))
                else -> false
            }
            else -> true
        }
    }

    /** Une cible acceptable : schéma web, hôte nommé, et chaque adresse qu'il résout publique.
     *  Rend la première de ces adresses, ou null. */
    private fun acceptable(url: URL): InetAddress? {
        if (url.protocol != "http" && url.protocol != "https") return null
        if (url.userInfo != null) return null
        val hote = url.host?.lowercase()?.trimEnd('.')?.removePrefix("[")?.removeSuffix("]") ?: return null
        if (hote.isEmpty() || hote == "localhost" ||
            hote.endsWith(".localhost") || hote.endsWith(".local") || hote.endsWith(".internal")
        ) return null
        // un hôte sans point ni deux-points n'est ni un domaine ni une adresse IPv6
        if (!hote.contains('.') && !hote.contains(':')) return null
        val adresse = try { InetAddress.getAllByName(hote) } catch (e: Exception) { return null }
        if (adresse.isEmpty() || adresse.any { ipInterdite(it) }) return null
        return adresse[0]
    }

    /** Ouvre la connexion en suivant soi-même les redirections (six au plus), chaque cible étant
     *  revérifiée par `acceptable`. */
    private fun ouvrir(url: String, accepte: String): HttpURLConnection? {
        var cible = URL(url)
        repeat(6) {
            val adresse = acceptable(cible) ?: return null
            // En http, la connexion va à l'adresse vérifiée, prise pour relais (la requête garde
            // l'URL et l'hôte), et non à une seconde résolution du nom qui pourrait être privée.
            // En https, le certificat, vérifié pour le nom, lie déjà la connexion à l'hôte.
            val voie = if (cible.protocol != "http") Proxy.NO_PROXY    // pas de proxy hérité
                else Proxy(Proxy.Type.HTTP, InetSocketAddress(adresse, if (cible.port > 0) cible.port else cible.defaultPort))
            val c = cible.openConnection(voie) as HttpURLConnection
            c.instanceFollowRedirects = false
            c.connectTimeout = DELAI_MS
            c.readTimeout = DELAI_MS
            val hote = cible.host.orEmpty()
            c.setRequestProperty("User-Agent", uaPour(hote))
            c.setRequestProperty("Accept", accepte)
            c.setRequestProperty("Accept-Language", "fr-CA,fr;q=0.9,en;q=0.8")
            val code = c.responseCode
            if (code in 300..399) {
                val emplacement = c.getHeaderField("Location")
                c.disconnect()
                if (emplacement.isNullOrEmpty()) return null
                cible = URL(cible, emplacement)    // relatives résolues sur la cible d'où elles viennent
                return@repeat
            }
            if (code !in 200..299) { c.disconnect(); return null }
            return c
        }
        return null
    }

    /** Lit la réponse jusqu'à un peu plus de `max` octets et pendant dix secondes au plus. */
    private fun lire(flux: InputStream, max: Int): ByteArray? {
        val sortie = ByteArrayOutputStream()
        val tampon = ByteArray(16384)
        val t0 = System.currentTimeMillis()
        while (sortie.size() <= max && System.currentTimeMillis() - t0 <= 10_000) {
            val n = flux.read(tampon)
            if (n < 0) break
            sortie.write(tampon, 0, n)
        }
        // Une image au-dessus de la borne est écartée, pas tronquée : coupée, elle ne
        // décoderait pas. Le reste est tronqué à la borne.
        if (sortie.size() > max && max == IMAGE_MAX) return null
        val octets = sortie.toByteArray()
        return if (octets.size > max) octets.copyOf(max) else octets
    }

    // ── cache ─────────────────────────────────────────────────────────────────────────────────
    // Clé dérivée de l'URL : les 16 premiers octets de son SHA-256.

    fun cle(url: String): String =
        MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .take(16).joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    /** L'aperçu pour `url` : le cache s'il est frais, sinon la page, lue si on le peut. Mis en
     *  cache, aperçu OU échec — l'échec aussi, pour ne pas retaper un lien mort à chaque fois. */
    fun chercher(url: String, dossier: File): LienApercu? {
        val cle = cle(url)
        val sur = File(dossier, "$cle.json")
        try {
            if (sur.isFile) {
                val o = JSONObject(sur.readText())
                val apercu = LienApercu.de(o.optJSONObject("apercu"))
                val validite = if (apercu != null) 7L * 24 * 3600 * 1000 else 6L * 3600 * 1000
                if (System.currentTimeMillis() - o.optLong("quand") < validite) {
                    // L'image d'un aperçu a pu disparaître : on vérifie qu'elle est encore là,
                    // sinon on relit la page.
                    if (apercu == null || apercu.image.isEmpty() || File(apercu.image).isFile) return apercu
                }
            }
        } catch (e: Exception) { /* cache illisible → on refait */ }
        val frais = try {
            lirePage(url, dossier, cle)
        } catch (e: Exception) {
            // pas d'aperçu, le lien reste nu ; le motif va au journal
            Log.i(ETIQUETTE, "pas d'aperçu : ${e.javaClass.simpleName}")
            null
        }
        try {
            dossier.mkdirs()
            val o = JSONObject().put("quand", System.currentTimeMillis())
            if (frais != null) o.put("apercu", frais.json())
            val tmp = File(dossier, "$cle.tmp")
            tmp.writeText(o.toString())
            tmp.renameTo(sur)
        } catch (e: Exception) { /* cache en miettes → tant pis, pour cette fois */ }
        return frais
    }

    /** Lit la page et en tire l'aperçu ; télécharge aussi l'image si la page en nomme une. */
    private fun lirePage(url: String, dossier: File, cle: String): LienApercu? {
        val c = ouvrir(url, "text/html,application/xhtml+xml;q=0.9,*/*;q=0.5") ?: return null
        return try {
            // on ne lit que les pages HTML
            val type = (c.contentType ?: "").substringBefore(';').trim().lowercase()
            if (type.isNotEmpty() && type != "text/html" && type != "application/xhtml+xml") {
                return null
            }
            val octets = c.inputStream.use { lire(it, HTML_MAX) } ?: return null
            val localisation = c.url.toString()   // après redirections : base des URL relatives
            val base = balises(String(octets, Charsets.UTF_8), localisation)
            if (base.title.isEmpty() && base.description.isEmpty()) return null
            val image = if (base.imageUrl.isNotEmpty())
                image(base.imageUrl, File(dossier, "$cle.jpg")) else null
            base.copy(url, image = image ?: "", imageUrl = "")
        } finally { c.disconnect() }
    }

    /** Télécharge l'image, la réduit à `LARGEUR` pixels de large au plus et l'enregistre en JPEG
     *  dans `sortie`. Retourne le chemin, ou null. */
    fun image(url: String, sortie: File): String? {
        if (sortie.isFile) return sortie.path  // déjà en cache
        // L'image est facultative : son échec, même à l'ouverture, donne null sans faire tomber l'aperçu.
        val c = try {
            ouvrir(url, "image/webp,image/png,image/jpeg,image/*;q=0.8")
        } catch (e: Exception) { return null }
        if (c == null) return null
        try {
            val octets = c.inputStream.use { lire(it, IMAGE_MAX) } ?: return null
            val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(octets, 0, octets.size, opt)
            if (opt.outWidth <= 0 || opt.outHeight <= 0) return null
            var echantillon = 1
            // la hauteur compte aussi : étroite et très haute, l'image décodée entière épuiserait la mémoire
            while (opt.outWidth / (echantillon * 2) >= LARGEUR || opt.outHeight / echantillon > LARGEUR * 4) echantillon *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = echantillon }
            var bmp = BitmapFactory.decodeByteArray(octets, 0, octets.size, opts) ?: return null
            if (bmp.width > LARGEUR) {
                val haut = (bmp.height * LARGEUR / bmp.width).coerceAtLeast(1)
                bmp = Bitmap.createScaledBitmap(bmp, LARGEUR, haut, true)
            }
            sortie.parentFile?.mkdirs()
            val tmp = File("${sortie.path}.tmp")
            FileOutputStream(tmp)
                .use { bmp.compress(Bitmap.CompressFormat.JPEG, 82, it) }
            if (!tmp.renameTo(sortie)) return null
            return sortie.path
        } catch (e: Exception) { return null
        } finally { c.disconnect() }
    }

    // ── lues dans la page ────────────────────────────────────────────────────────────────────

    private val reMeta = Regex("""<meta\b([^>]*)>""", RegexOption.IGNORE_CASE)
    private val reAttr = Regex("""([\w:.-]+)\s*(=\s*(?:"([^"]*)"|'([^']*)'|([^\s"'>]+)))?""")
    private val reTitre = Regex("<title[^>]*>(.*?)</title", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

    /** Titre, résumé, site et image tirés des balises `<meta>` de la page ; pour chaque
     *  propriété, on garde la première rencontrée. */
    fun balises(html: String, base: String): LienApercu {
        val meta = LinkedHashMap<String, String>()
        for (m in reMeta.findAll(html)) {
            val attributs = reAttr.findAll(m.groupValues[1]).associate {
                val nom = it.groupValues[1].lowercase()
                val valeur = it.groupValues[3].ifEmpty {
                    it.groupValues[4].ifEmpty { it.groupValues[5] }
                }
                nom to valeur
            }
            val cle = attributs["property"] ?: attributs["name"] ?: attributs["itemprop"] ?: continue
            val contenu = attributs["content"]?.trim() ?: continue
            if (contenu.isEmpty()) continue
            meta.putIfAbsent(cle.trim().lowercase(), entites(contenu))
        }
        val titre = meta.premierValeur("og:title", "twitter:title")
            .ifEmpty { reTitre.find(html)?.groupValues?.get(1)?.let { entites(it) }.orEmpty() }
        val image = meta.premierValeur(
            "og:image:secure_url", "og:image", "og:image:url",
            "twitter:image", "twitter:image:src", "image",
        )
        val imageAbs = if (image.isEmpty()) "" else try {
            val u = URL(URL(base), image)
            if (u.protocol == "http" || u.protocol == "https") u.toString() else ""
        } catch (e: Exception) { "" }
        return LienApercu(
            base,
            couper(titre, 300),
            couper(meta.premierValeur("og:description", "twitter:description", "description"), 500),
            couper(
                meta.premierValeur("og:site_name", "application-name")
                    .ifEmpty { hote(base)?.removePrefix("www.") ?: "" },
                100,
            ),
            imageUrl = imageAbs,
        )
    }

    private fun Map<String, String>.premierValeur(vararg cles: String): String =
        cles.firstNotNullOfOrNull { this[it] }.orEmpty()

    /** Ramène les blancs à un seul espace et coupe à `n` caractères. */
    private fun couper(texte: String, n: Int): String {
        val bref = texte.trim().split(Regex("\\s+")).joinToString(" ")
        return if (bref.length <= n) bref else bref.take(n - 1).trimEnd() + "\u2026"
    }

    // décode les entités HTML laissées dans les balises
    private fun entites(s: String): String =
        if ('&' in s) Html.fromHtml(s, 0).toString() else s
}
