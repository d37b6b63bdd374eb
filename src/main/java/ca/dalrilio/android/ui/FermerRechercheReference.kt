package ca.dalrilio.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

/** Ferme la recherche. */
internal fun FermerRechercheReference(
    focus: FocusManager,
    rechercheOuverte: MutableState<Boolean>,
    focaliser: MutableState<Boolean>,
    filtre: MutableState<String>,
): () -> Unit =
    {
        fermerRecherche(focus, rechercheOuverte, focaliser, filtre)
    }
