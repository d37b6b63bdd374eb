package ca.dalrilio.android.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ca.dalrilio.android.CibleContact
import ca.dalrilio.android.ContactsGoogle

/** La cible Google du contact, d'après le nom saisi, ou le nom du service si ce nom est vide. */
internal fun cibleGoogle(ctx: Context, ids: List<String>, nom: MutableState<String>, nomService: String): CibleContact =
    ContactsGoogle.cibleDe(ctx, ids, nom.value.trim().ifEmpty { nomService })
