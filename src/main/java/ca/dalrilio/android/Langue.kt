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
    private const val PREFS = "reglages"
    private const val CLE = "langue"
    private var prefs: SharedPreferences? = null

    /** "auto", "fr" ou "en". Observable : l'interface se redessine au changement. */
    var choix by mutableStateOf("auto")
        private set

    fun charger(ctx: Context) {
        val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        // Any stored value other than "auto", "fr" or "en", or a missing one, falls back to
        // "auto".
        choix = p.getString(CLE, "auto")?.takeIf { it in listOf("auto", "fr", "en") } ?: "auto"
    }

    fun choisir(valeur: String) {
        choix = valeur
        // Until charger has run, prefs is null, so the choice applies to this run but is not
        // saved.
        prefs?.edit()?.putString(CLE, valeur)?.apply()
    }

    /** Le téléphone est-il réglé en français ? */
    fun telephoneFrancais(): Boolean {
        val locales = Resources.getSystem().configuration.locales
        // With no system locale, the phone counts as not French, so "auto" gives English.
        if (locales.size() <= 0) return false
        // Only the first locale's language is checked, and any "fr" region matches.
        return locales[0].language.startsWith("fr")
    }

    val anglais: Boolean
        get() = when (choix) {
            "fr" -> false
            "en" -> true
            else -> !telephoneFrancais()
        }
}
