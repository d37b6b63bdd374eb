/*
 * Draws an existing conversation as a Suggestion row with its service title, no image and no check
 * mark. The click handler is rebuilt only when fermer, ouvrir or conv changes.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ca.dalrilio.android.Conv
import ca.dalrilio.android.nomAffiche
import ca.dalrilio.android.t

/** Rangée d'une conversation existante du nouveau message : la toucher ferme la feuille et l'ouvre. */
@Composable
fun LazyItemScope.LigneConversation(
    conv: Conv,
    fermer: () -> Unit,
    ouvrir: (String) -> Unit,
) {
    // An empty display name falls back to the translated Sans nom.
    val nom = nomAffiche(conv).ifEmpty { t("Sans nom") }
    Suggestion(
      nom,
      conv.service.titre,
      conv.service,
      conv,
      image = null,
      coche = null,
      onClick = remember(fermer, ouvrir, conv) { NouveauMessageOuvrir(ouvrir, conv, fermer) }
    )
}
