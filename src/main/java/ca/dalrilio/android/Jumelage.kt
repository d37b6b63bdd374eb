package ca.dalrilio.android

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

/**
 * Le jumelage côté téléphone avec dalrilio-serveur : vérification du code et de
 * l'empreinte du serveur, puis échange de preuves pour obtenir un jeton.
 */
object Jumelage {

    /** Ouvre un lien vers [adresse] pour lire l'empreinte du serveur, puis en dérive le
     *  code court à comparer entre les deux écrans. */
    fun verifier(adresse: String, code: String): Verification {
        val codeNorm = normaliserCode(code)
        // Passing null means the fingerprint is only read here, not checked.
        val accueil = ouvrir(adresse, null)
        // This link is closed; jumeler opens a fresh one with the fingerprint the user compared.
        accueil.lien.fermer()
        return Verification(adresse.trim(), codeNorm, accueil.empreinte, codeVerification(codeNorm, accueil.empreinte))
    }

    /** Jumelle avec le serveur vérifié : échange de preuves HMAC fondées sur le code,
     *  puis réception du jeton. */
    fun jumeler(v: Verification, nom: String): ConfigServeur {
        val accueil = ouvrir(v.adresse, v.empreinte)
        try {
            // The random client nonce, the server nonce and the fingerprint all enter the proofs,
            // tying them to this exchange and this server.
            val noncec = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val noncecB64 = Base64.encodeToString(noncec, Base64.NO_WRAP)
            // The "client" and "serveur" labels keep the two proofs different, so echoing ours
            // back cannot pass as the server's.
            val preuve = hmac(v.code, "dalrilio/1/client|${accueil.empreinte}|${accueil.nonce}|$noncecB64")
            accueil.lien.ecrire(JSONObject().put("jumeler",
                JSONObject().put("nom", nom.take(60)).put("nonce", noncecB64)
                    .put("preuve", hex(preuve))
            ).toString())
            val rep = accueil.lien.lire()
            erreurDe(rep)?.let { throw ErreurLien(t(it), refus = true) }
            val jr = rep.optJSONObject("jumele")
                ?: throw IOException(t("réponse inattendue du serveur"))
            val jeton = jr.chaine("jeton")
            if (jeton.isEmpty()) throw IOException(t("réponse inattendue du serveur"))

            // La preuve du serveur est vérifiée avant de croire le jeton.
            val attendu = hmac(v.code, "dalrilio/1/serveur|${accueil.empreinte}|${accueil.nonce}|$noncecB64")
            // isEqual compares without stopping at the first differing byte.
            if (!MessageDigest.isEqual(attendu, deHex(jr.chaine("preuve"))))
                throw IOException(t("le serveur n'a pas prouvé qu'il connaissait le code"))

            return ConfigServeur(v.adresse, accueil.empreinte, jeton,
                jr.chaine("nom").ifEmpty { nom })
        } finally { accueil.lien.fermer() }
    }

    /** Garde les chiffres du code ; il en faut exactement 6. */
    fun normaliserCode(code: String): String {
        // Non-digits are dropped, so "123 456" and "123-456" both become "123456".
        val chiffres = code.filter { it in '0'..'9' }
        if (chiffres.length != 6) throw IOException(t("le code de jumelage a 6 chiffres"))
        return chiffres
    }

    /** 6 chiffres dérivés du code et de l'empreinte du serveur : les deux côtés doivent
     *  afficher le MÊME numéro, l'utilisateur compare les deux écrans. */
    fun codeVerification(code: String, empreinte: String): String {
        val d = MessageDigest.getInstance("SHA-256")
            .digest("dalrilio/1/verification|$code|$empreinte".toByteArray())
        // The first four digest bytes are read as an unsigned big-endian number. Masking with 0xFF
        // stops sign extension. For example, 00 0F 42 40 gives 1000000.
        val entier = ((d[0].toLong() and 0xFF) shl 24) or ((d[1].toLong() and 0xFF) shl 16) or
            ((d[2].toLong() and 0xFF) shl 8) or (d[3].toLong() and 0xFF)
        // The value is zero-padded: 1000000 becomes "000000" and 42 becomes "000042".
        return "%06d".format(entier % 1_000_000)
    }

    /** Le nom de l'appareil réglé dans le système, sinon fabricant + modèle, limité à
     *  60 caractères. */
    fun nomAppareil(ctx: Context): String {
        val nom = try {
            // If the lookup throws, the name is treated as null and the fallback is used.
            Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME)
        } catch (e: Exception) {
            null
        }
        if (!nom.isNullOrBlank()) return nom.trim().take(60)
        return "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(60)
    }
}
