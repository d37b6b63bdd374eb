package ca.dalrilio.android.ui

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import ca.dalrilio.android.Conv

@Composable
internal fun PartageChoixConv(
    cs: List<Conv>,
    // Partage avec fichiers : les conversations dont le service n'accepte pas de fichiers sont grisées.
    avecFichiers: Boolean,
    choix: MutableList<String>,
) {
    LazyColumn {
        items(cs) { conv ->
            val grisee = avecFichiers && !conv.service.fichiers
            LigneConv(
                conv, choix.contains(conv.id), grisee,
            ) {
                // Toggles the id, so repeated taps never add the same id twice to choix.
                if (choix.contains(conv.id)) choix.remove(conv.id) else choix.add(conv.id)
            }
        }
    }
}
