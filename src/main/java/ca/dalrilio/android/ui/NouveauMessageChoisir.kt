package ca.dalrilio.android.ui

import androidx.compose.runtime.MutableState

import ca.dalrilio.android.ChoixNouveau
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Service

/** Choix d'une suggestion : en groupe, bascule l'entrée dans le choix ; sinon ouvre une nouvelle
 * conversation sur le service donné puis ferme. */
internal class NouveauMessageChoisir(
    private val groupe: Boolean,
    private val id: String,
    private val nom: String,
    private val s: Service,
    private val choix: MutableState<ChoixNouveau>,
    private val texte: MutableState<String>,
    private val fermer: () -> Unit,
) : () -> Unit {
    /**
     * In a group, picking only toggles the entry and the sheet stays open. Otherwise the
     * conversation is created before the sheet closes.
     */
    override fun invoke() {
        if (groupe) {
            nouveauMessageBasculer(choix, texte, id, nom)
        } else {
            Depot.nouvelleConversation(s, id)
            nouveauMessageFinir(fermer)
        }
    }
}
