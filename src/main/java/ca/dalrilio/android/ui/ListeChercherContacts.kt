package ca.dalrilio.android.ui

import androidx.compose.runtime.MutableState

import ca.dalrilio.android.Depot

import kotlinx.coroutines.CoroutineScope

internal class ListeChercherContacts(
    private val texte: String,
    private val filtre: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    // Contacts are only searched once at least two characters are typed; otherwise the search is cleared.
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The length test uses the captured texte, but the query reads filtre's value when the
        // coroutine runs.
        Depot.chercherContacts(if (this.texte.length >= 2) this.filtre.value.trim() else "")
    }
}
