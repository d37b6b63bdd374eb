/*
 * Draws one phone contact as a Suggestion row showing its name, then a translated Contact label
 * and its number. In group mode coche reflects choix; otherwise coche is null.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ca.dalrilio.android.ChoixNouveau
import ca.dalrilio.android.ContactTrouve
import ca.dalrilio.android.Service
import ca.dalrilio.android.t

/** Rangée d'un contact du téléphone du nouveau message. */
@Composable
fun LazyItemScope.LigneContact(
    c: ContactTrouve,
    groupe: Boolean,
    fermer: () -> Unit,
    choix: MutableState<ChoixNouveau>,
    texte: MutableState<String>,
) {
    // The click handler is remembered and rebuilt only when groupe, c or fermer changes.
    Suggestion(
      c.nom,
      "${t("Contact")} · ${c.numero}",
      Service.GOOGLE,
      null,
      image = { NouveauMessagePhoto(c)() },
      coche = if (groupe) {
        choix.value.estChoisi(c.envoi)
      } else {
          null },
      onClick = remember(groupe, c, fermer) { NouveauMessageEnvoyer(groupe, c, choix, texte, fermer) }
    )
}
