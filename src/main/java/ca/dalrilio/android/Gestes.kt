package ca.dalrilio.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Les deux gestes de la liste — droite et gauche, chacun son action.
 *
 * Le choix est écrit de façon synchrone dans SharedPreferences (commit).
 */
object Gestes {

    private const val PREFS = "gestes"
    private const val DROITE = "droite"
    private const val GAUCHE = "gauche"

    private var prefs: SharedPreferences? = null

    /** L'action du balayage vers la droite. */
    var droite by mutableStateOf(ActionGeste.REPONDRE)
        private set

    /** L'action du balayage vers la gauche, [ActionGeste.ARCHIVER] par défaut. */
    var gauche by mutableStateOf(ActionGeste.ARCHIVER)
        private set

    /** L'onglet dont le panneau de clavier est ouvert (null = aucun). Non persisté. */
    var clavierPour: String? by mutableStateOf(null)

    fun charger(ctx: Context) {
        // Later calls keep the values already loaded in memory.
        if (prefs != null) return
        val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        // The stored key goes through ActionGeste.de, with the usual action as fallback when it is
        // missing.
        droite = ActionGeste.de(p.getString(DROITE, null), ActionGeste.REPONDRE)
        gauche = ActionGeste.de(p.getString(GAUCHE, null), ActionGeste.ARCHIVER)
    }

    fun choisirDroite(a: ActionGeste) {
        droite = a
        // Before charger, prefs is null: the state changes but nothing is saved. commit blocks
        // until written.
        prefs?.edit()?.putString(DROITE, a.cle)?.commit()
    }

    fun choisirGauche(a: ActionGeste) {
        gauche = a
        prefs?.edit()?.putString(GAUCHE, a.cle)?.commit()
    }
}
