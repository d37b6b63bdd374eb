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

/**
 * Archiver est possible si le service archive nativement, sinon tant que la
 * conversation n'est pas déjà archivée.
 */
val Conv.peutArchiver: Boolean
    get() = service.archiveNatif || !archived

/** Supprimer n'est offert que pour Google, Messenger et Instagram. */
val Conv.peutSupprimer: Boolean
    get() = service == Service.GOOGLE || service == Service.MESSENGER || service == Service.INSTAGRAM

/** Pourquoi archiver ou supprimer est refusé, traduit ; null si les deux sont permis. */
val Conv.refusArchiverSupprimer: String?
    get() = when {
        // The archive reason is checked first, so when both actions are refused only it is shown.
        !peutArchiver -> t("Archivée par le service : désarchive-la dans son app.")
        !peutSupprimer -> t("Supprimer : pas encore pour ce service.")
        else -> null
    }

/** Les conséquences d'une suppression, dites selon le service. */
val Conv.texteSuppression: String get() = when (service) {
    // Every other service gets the Google Messages wording.
    Service.MESSENGER -> t("Elle sera supprimée de Messenger, sur tous tes appareils. C'est définitif.")
    Service.INSTAGRAM -> t("Elle sera supprimée d'Instagram, sur tous tes appareils. C'est définitif.")
    else -> t("Elle sera supprimée de Google Messages, sur ton téléphone aussi. C'est définitif.")
}
