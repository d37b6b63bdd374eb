package ca.dalrilio.android.ui

import androidx.compose.runtime.MutableState

import ca.dalrilio.android.ChoixNouveau
import ca.dalrilio.android.ContactTrouve
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Service

/** Choix d'un contact trouvé : en groupe, bascule son envoi dans le choix ; sinon ouvre une nouvelle
 * conversation Google vers cet envoi puis ferme. */
internal class NouveauMessageEnvoyer(
    private val groupe: Boolean,
    private val c: ContactTrouve,
    private val choix: MutableState<ChoixNouveau>,
    private val texte: MutableState<String>,
    private val fermer: () -> Unit,
) : () -> Unit {
    /**
     * In a group, the entry is toggled by c.envoi and c.nom. Otherwise the service is always
     * GOOGLE, and the conversation is created before the sheet closes.
     */
    override fun invoke() {
        if (groupe) {
            nouveauMessageBasculer(choix, texte, c.envoi, c.nom)
        } else {
            Depot.nouvelleConversation(Service.GOOGLE, c.envoi)
            nouveauMessageFinir(fermer)
        }
    }
}
