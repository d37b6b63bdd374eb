package ca.dalrilio.android.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

/** Référence à `annoncer`, liée à une portée et à une barre de messages. */
internal fun annoncerReference(
    portee: CoroutineScope,
    barreMessages: SnackbarHostState,
): (String, (() -> Unit)?) -> Unit =
    { texte, action -> annoncer(portee, barreMessages, texte, action) }
