package ca.dalrilio.android

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Mode privé : un code à six chiffres verrouille l'app, et une seconde entrée de
 * lancement est activée ou désactivée avec lui.
 *
 * Le code n'est jamais conservé, seulement son empreinte dérivée par PBKDF2 avec
 * un sel aléatoire.
 */
object Prive {
    private const val LANCEUR = "ca.dalrilio.android.LanceurPrive"
    private const val PREFS = "prive"
    private const val ITERATIONS = 120_000
    const val CHIFFRES = 6

    private var prefs: SharedPreferences? = null

    /** Le mode privé est-il en service (un code est posé) ? */
    var actif by mutableStateOf(false)
        private set

    private fun deriver(code: String, sel: ByteArray, iterations: Int): ByteArray {
        // Le mot de passe est effacé de la spec une fois la clé dérivée.
        val cs = code.toCharArray()
        // This produces a 256-bit key.
        val spec = PBEKeySpec(cs, sel, iterations, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    private fun b64(o: ByteArray) = Base64.encodeToString(o, Base64.NO_WRAP)

    /** Déclenche le mode privé avec un nouveau code (le précédent est écrasé). */
    fun poserCode(ctx: Context, code: String) {
        // A new 16-byte salt for each code gives the same code a different hash every time.
        val sel = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hache = deriver(code, sel, ITERATIONS)
        // With commit, the writes are on disk before actif turns true.
        prefs?.edit()
            ?.putString("sel", b64(sel))
            ?.putString("hache", b64(hache))
            ?.putInt("iterations", ITERATIONS)
            ?.putInt("echecs", 0)              // code neuf : on repart à zéro
            ?.putLong("attente_jusqu", 0L)
            ?.putLong("attente_mono", 0L)
            ?.commit()
        actif = true
        poserLanceur(ctx, true)
    }

    /**
     * Le code correspond-il ? À partir du cinquième échec, chaque raté impose une
     * attente qui double (30 s, 60 s, 2 min… plafonnée à 1 h). L'échéance et le
     * compteur sont gardés dans les préférences : relancer l'app ne les remet pas à zéro.
     */
    fun verifier(code: String): Boolean {
        val p = prefs ?: return false
        // During a wait, attempts are refused without being counted as failures.
        if (attente() > 0) return false
        val ok = try {
            // A missing value decodes to empty, so the check fails instead of comparing against
            // nothing.
            val sel = Base64.decode(p.getString("sel", "") ?: "", Base64.NO_WRAP)
            val hache = Base64.decode(p.getString("hache", "") ?: "", Base64.NO_WRAP)
            // The hash is derived with the iteration count saved next to it, so a hash made with
            // another count still checks out. isEqual takes the same time whatever bytes differ.
            sel.isNotEmpty() && hache.isNotEmpty() &&
                MessageDigest.isEqual(deriver(code, sel, p.getInt("iterations", ITERATIONS)), hache)
        } catch (_: Exception) { false }
        if (ok) {
            // This only writes when there is something to reset.
            if (p.getInt("echecs", 0) != 0)
                p.edit().putInt("echecs", 0).putLong("attente_jusqu", 0L)
                    .putLong("attente_mono", 0L).commit()
        } else {
            val n = p.getInt("echecs", 0) + 1
            val ed = p.edit().putInt("echecs", n)
            if (n >= ESSAIS_LIBRES) {
                // The shift is capped at 7, so the factor is at most 128. For example, n=5 gives
                // 30 s, n=6 gives 60 s, and n=12 gives 3840 s, which is held to 3600.
                val facteur = 1L shl (n - ESSAIS_LIBRES).coerceAtMost(7)
                val delai = (30L * facteur).coerceAtMost(3600L)
                ed.putLong("attente_jusqu", System.currentTimeMillis() + delai * 1000)
                    .putLong("attente_mono", SystemClock.elapsedRealtime() + delai * 1000)
            }
            ed.commit()
        }
        return ok
    }

    /** Essais sans attente. */
    private const val ESSAIS_LIBRES = 5

    /** Secondes restantes sous attente après trop d'échecs (0 = pas d'attente). */
    fun attente(): Long {
        val jusqu = prefs?.getLong("attente_jusqu", 0L) ?: 0L
        // The uptime deadline ignores changes to the wall clock; beyond 1 h it comes from an
        // earlier boot and is ignored.
        val mono = (prefs?.getLong("attente_mono", 0L) ?: 0L) - SystemClock.elapsedRealtime()
        val restant = maxOf(jusqu - System.currentTimeMillis(), if (mono <= 3_600_000L) mono else 0L)
        // This rounds up, so 1 ms left still reads as 1 s and 0 means free.
        return if (restant > 0) (restant + 999) / 1000 else 0
    }

    /** Quitte le mode privé : efface le code et désactive le lanceur privé. */
    fun desactiver(ctx: Context) {
        // This also erases the failure count and the wait.
        prefs?.edit()?.clear()?.commit()
        actif = false
        verrouiller()
        poserLanceur(ctx, false)
    }

    // État de déverrouillage, en mémoire seulement : un processus relancé repart verrouillé.
    var deverrouille by mutableStateOf(false)
        private set

    const val DELAI_MS = 60_000L       // inactivité après laquelle le déverrouillage expire
    private var activite = 0L

    fun charger(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The mode counts as active only when both the salt and the hash are present.
        actif = !(prefs!!.getString("hache", null).isNullOrEmpty() ||
                prefs!!.getString("sel", null).isNullOrEmpty())
    }

    /**
     * elapsedRealtime keeps running through sleep and ignores changes to the wall clock.
     */
    fun deverrouiller() { deverrouille = true; activite = SystemClock.elapsedRealtime() }
    fun verrouiller() { deverrouille = false }
    fun toucher() { activite = SystemClock.elapsedRealtime() }
    // Vrai si déverrouillé et sans activité depuis DELAI_MS
    fun expiree() = deverrouille && SystemClock.elapsedRealtime() - activite >= DELAI_MS

    /**
     * Active ou désactive la seconde entrée de lancement. DONT_KILL_APP : l'app
     * n'est pas arrêtée par le changement.
     */
    fun poserLanceur(ctx: Context, oui: Boolean) {
        try {
            ctx.packageManager.setComponentEnabledSetting(
                ComponentName(ctx, LANCEUR),
                if (oui) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP)
        } catch (e: Exception) {
            // A failure is only logged; the mode state is already saved.
            Log.w("dalrilio", "lanceur privé : ${e.message}")
        }
    }
}
