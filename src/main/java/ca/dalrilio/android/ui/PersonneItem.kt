/*
 * Shows a person, given as an (id, name) pair, as a suggestion row. The service comes from the id
 * and drives both the detail text and the remembered new-conversation action.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ca.dalrilio.android.Service

/** Suggestion d'une personne, donnée par son identifiant et son nom. */
@Composable
fun LazyItemScope.PersonneItem(
    items: List<Pair<String, String>>,
    filtre: MutableState<String>,
    i: Int,
) {
    val (id, nom) = items[i]
    val service = Service.de(id)
    val detail = detailPersonne(service, id)
    // The action is keyed on service and id, not filtre, so the first filter state is kept.
    val action = remember(service, id) { ListeNouvelleConversation(service, id, filtre) }
    Suggestion(
        nom,
        detail,
        service,
        null,
        onClick = action,
    )
}
