package ca.dalrilio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ca.dalrilio.android.Conv
import ca.dalrilio.android.nomAffiche
import ca.dalrilio.android.t

class NouveauMessageItem(
    private val items: List<Conv>,
    private val fermer: () -> Unit,
    private val ouvrir: (Conv) -> Unit,
) : @Composable
    LazyItemScope.(@ParameterName(name = "index") Int) -> Unit {
  @Composable
  public override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val conv = items.get(index = index)
    // If the display name is empty, the translated "Sans nom" is shown instead.
    val nom = nomAffiche(c = conv).toString().ifEmpty(defaultValue = { t(id = "Sans nom") })
    // The action is rebuilt only when fermer, ouvrir or conv changes.
    Suggestion(
      libelle = nom,
      detail = conv.service.titre,
      service = conv.service,
      conv = conv,
      apercu = null,
      coche = null,
      action = remember(fermer, ouvrir, conv) { NouveauMessageSuggestionAction(ouvrir, conv, fermer) }
    )
  }
}
