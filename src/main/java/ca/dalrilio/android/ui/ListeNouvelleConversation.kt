/*
 * Starts a conversation in Depot for the captured service and id after emptying the search filter.
 */
package ca.dalrilio.android.ui

import androidx.compose.runtime.MutableState

import ca.dalrilio.android.Depot
import ca.dalrilio.android.Service

internal class ListeNouvelleConversation(
    private val service: Service,
    private val id: String,
    private val filtre: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        // The filter is emptied before the Depot call, so it is reset even if that call throws.
        filtre.value = ""
        Depot.nouvelleConversation(service, id)
    }
}
