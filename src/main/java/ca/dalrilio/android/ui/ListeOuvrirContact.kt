/*
 * Opens a conversation with a found contact by emptying the search filter, then asking Depot for a
 * new conversation.
 */
package ca.dalrilio.android.ui

import androidx.compose.runtime.MutableState

import ca.dalrilio.android.ContactTrouve
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Service

internal class ListeOuvrirContact(
    private val contact: ContactTrouve,
    private val filtre: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        filtre.value = ""
        // The service here is always Service.GOOGLE, addressed by contact.envoi.
        Depot.nouvelleConversation(Service.GOOGLE, contact.envoi)
    }
}
