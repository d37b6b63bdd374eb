package ca.dalrilio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ca.dalrilio.android.ContactTrouve
import ca.dalrilio.android.Service
import ca.dalrilio.android.t

class NouveauMessageGroupItem(
    private val items: List<ContactTrouve>,
    private val groupe: Boolean,
    private val fermer: () -> Unit,
    private val choix: MutableState<ChoixFen>,
    private val texte: MutableState<String>,
) : @Composable
    LazyItemScope.(@ParameterName(name = "index") Int) -> Unit {
  @Composable
  public override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val c = items.get(index = index)
    // Contacts always show under Service.GOOGLE, with no conversation attached.
    Suggestion(
      libelle = c.nom,
      detail = "${t(id = "Contact")} · ${c.numero}",
      service = Service.GOOGLE,
      conv = null,
      apercu = {
          -> NouveauMessageContenu(c = c) },
      coche = if (groupe) {
        // The coche state is only set in group mode and follows the current choice. Otherwise it
        // stays null.
        choix.value.estChoisi(envoi = c.envoi)
      } else {
          // choix and texte are not remember keys, so passing new holders keeps the old action.
          null },
      action = remember(groupe, c, fermer) { NouveauMessageGroupAction(groupe, c, choix, texte, fermer) }
    )
  }
}
