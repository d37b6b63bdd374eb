/*
 * Reads and writes the server pairing settings in the private "serveur" SharedPreferences: garder
 * either wipes the store or writes all four fields plus a "client" mode marker, and lire rebuilds
 * a ConfigServeur only when that marker and the required fields are present.
 */
package ca.dalrilio.android

import android.content.Context
import android.content.SharedPreferences

// Configuration de pairage avec le serveur, stockée dans les SharedPreferences privées
// « serveur ». Le jeton est masqué dans toString().
data class ConfigServeur(
    val adresse: String,
    val empreinte: String,
    val jeton: String,
    val nomAppareil: String,
) {
    override fun toString(): String =
        "ConfigServeur(adresse=$adresse, empreinte=$empreinte, jeton=…, nomAppareil=$nomAppareil)"

    companion object {
        private const val PREFS = "serveur"

        fun lire(ctx: Context): ConfigServeur? {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Without the "client" marker nothing is read, so a cleared store yields null.
            if (p.getString("mode", "") != "client") return null
            val adresse = p.getString("adresse", "").orEmpty()
            val empreinte = p.getString("empreinte", "").orEmpty()
            val jeton = p.getString("jeton", "").orEmpty()
            // The fingerprint must be exactly 64 characters, and an empty address or token rejects
            // the whole record; an empty device name is allowed.
            if (adresse.isEmpty() || empreinte.length != 64 || jeton.isEmpty()) return null
            return ConfigServeur(adresse, empreinte, jeton, p.getString("nom", "").orEmpty())
        }

        /** null efface la configuration enregistrée. */
        fun garder(ctx: Context, c: ConfigServeur?) {
            // clear() runs first, so no key from an earlier pairing survives, and passing null
            // leaves the store empty.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .clear()
                .apply {
                    if (c != null) {
                        putString("mode", "client")
                            .putString("adresse", c.adresse)
                            .putString("empreinte", c.empreinte)
                            .putString("jeton", c.jeton)
                            .putString("nom", c.nomAppareil)
                    }
                }
                .commit() // écriture synchrone, terminée avant le retour
        }
    }
}
