package ca.dalrilio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ca.dalrilio.android.ChoixNouveau
import ca.dalrilio.android.Service

/** Rangée de suggestion pour une paire (identifiant, nom). */
@Composable
fun LazyItemScope.LignePersonne(
    p: Pair<String, String>,
    groupe: Boolean,
    fermer: () -> Unit,
    choix: MutableState<ChoixNouveau>,
    texte: MutableState<String>,
) {
        // Each pair is (identifier, name). The service is derived from the identifier alone.
        val (id, nom) = p
        val s = Service.de(id)
        // In a group, the detail shows just the service's short name and the check mark follows
        // the choice. Outside a group coche is null.
        Suggestion(
            nom,
            if (groupe) s.court else detailPersonne(s, id),
            s,
            null,
            coche = if (groupe) choix.value.estChoisi(id) else null,
            onClick = remember(groupe, id, nom, s, fermer) {
                NouveauMessageChoisir(groupe, id, nom, s, choix, texte, fermer)
            },
        )
}
