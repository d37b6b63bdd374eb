/*
 * Holds the larger-list-text preference as Compose state, so composables that read it redraw when
 * it changes. charger reads it from the "affichage" preferences once; choisir updates it and saves
 * it.
 */
package ca.dalrilio.android.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp

object Taille {
    var listeGrosse by mutableStateOf(false)
        private set
    private var charge = false
    fun charger(ctx: Context) {
        if (charge) return
        charge = true
        listeGrosse = ctx.getSharedPreferences("affichage", Context.MODE_PRIVATE)
            .getBoolean("liste_grosse", false)
    }
    fun choisir(ctx: Context, v: Boolean) {
        listeGrosse = v
        ctx.getSharedPreferences("affichage", Context.MODE_PRIVATE)
            .edit().putBoolean("liste_grosse", v).apply()
    }
    /**
     * For example, base 14f gives 15.5.sp when the setting is on and 14.sp when it is off.
     */
    fun liste(base: Float) = if (listeGrosse) (base + 1.5f).sp else base.sp
}
