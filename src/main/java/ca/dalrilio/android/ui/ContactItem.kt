/*
 * Shows one found contact as a suggestion row labelled "Contact" with its number. Tapping it runs
 * a remembered ListeOuvrirContact action built from the contact and the shared filter.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ca.dalrilio.android.ContactTrouve
import ca.dalrilio.android.Service
import ca.dalrilio.android.t

/** Suggestion d'un contact trouvé. */
@Composable
fun LazyItemScope.ContactItem(
    items: List<ContactTrouve>,
    filtre: MutableState<String>,
    i: Int,
) {
    val c = items[i]
    // The action is keyed on the contact only, so a new filtre state object alone keeps the old
    // action.
    val action = remember(c) { ListeOuvrirContact(c, filtre) }
    Suggestion(
        c.nom,
        "${t("Contact")} · ${c.numero}",
        Service.GOOGLE,
        null,
        image = { ListeContactPhoto(c)() },
        onClick = action,
    )
}
