package ca.dalrilio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ca.dalrilio.android.ChoixNouveau
import ca.dalrilio.android.Service

/** Rangée de suggestion pour une paire (identifiant, nom). */
class NouveauMessageSuggestions(
    private val items: List<Pair<String, String>>,
    private val groupe: Boolean,
    private val fermer: () -> Unit,
    private val choix: MutableState<ChoixNouveau>,
    private val texte: MutableState<String>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Each pair is (identifier, name). The service is derived from the identifier alone.
        val (id, nom) = items[i]
        val s = Service.de(id)
        // In a group, the detail shows just the service's short name and the check mark follows
        // the choice. Outside a group cochee is null.
        Suggestion(
            titre = nom,
            detail = if (groupe) s.court else detailPersonne(s, id),
            service = s,
            aChoix = null,
            cochee = if (groupe) choix.value.estChoisi(id) else null,
            aOuvrir = remember(groupe, id, nom, s, fermer) {
                NouveauMessageChoisir(groupe, id, nom, s, choix, texte, fermer)
            },
        )
    }
}
