/*
 * Holds fixed composable lambdas (bar icons, list labels, a snackbar and banner rows) as values of
 * one object. Each value is built once, when the object is first used, so every caller passing one
 * as slot content gets the same lambda instance across recompositions. The receiver type decides
 * where a lambda fits: LazyItemScope ones go inside lazy list items, and RowScope ones go inside a
 * Row.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.dalrilio.android.t

internal object ComposableSingletonsApp {
  val verrouillerIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Lock, contentDescription = t("Verrouiller"), tint = P.iconeBarre)
  }

  val settingsIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Settings, contentDescription = t("Réglages"), tint = P.iconeBarre)
  }

  /**
   * Only the shape and colours are fixed here; the message and action come from the SnackbarData
   * that the host passes in.
   */
  val snackbar: @Composable (SnackbarData) -> Unit = { d ->
    Snackbar(
        snackbarData = d,
        shape = forme(12.dp),
        containerColor = P.menu,
        contentColor = P.texteFort,
        actionColor = P.accent,
    )
  }

  val personnesText: @Composable LazyItemScope.() -> Unit = {
    Text(
        t("Personnes"),
        Modifier.padding(start = 16.dp, top = 14.dp, bottom = 4.dp),
        color = P.textePale,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
  }

  val rechercheText: @Composable LazyItemScope.() -> Unit = {
    Text(t("Recherche…"), Modifier.padding(start = 16.dp, top = 8.dp), color = P.textePale)
  }

  /**
   * Draws nothing and only takes up 80 dp in both width and height.
   */
  val spacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.size(80.dp)) }

  /**
   * Without a tint argument, the Material3 Icon uses the surrounding content colour, unlike
   * closeIconBarre below, which forces P.icone.
   */
  val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = t("Fermer"))
  }

  val nouveauMessageText: @Composable () -> Unit = {
    Text(t("Nouveau message"), fontWeight = FontWeight.Bold)
  }

  val closeIconBarre: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = t("Fermer"), tint = P.icone)
  }

  /**
   * The icon has a null description, so accessibility services read only the text. weight(1f),
   * which needs the RowScope receiver, gives the text the width left after the icon and the 12 dp
   * gap.
   */
  val bandeauLockIcon: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Lock, contentDescription = null, tint = P.accent)
    Spacer(Modifier.width(12.dp))
    Text(
        t("Messenger : entre ton NIP pour restaurer l'historique chiffré"),
        modifier = Modifier.weight(1f),
        color = P.texteFort,
    )
  }

  /**
   * With weight(1f), unweighted siblings in the row are measured first, and the text wraps within
   * the remaining width.
   */
  val bandeauNoServiceText: @Composable RowScope.() -> Unit = {
    Text(
        t("Aucun service n'est connecté sur ton serveur Dalrilio. Connecte-les sur le serveur."),
        modifier = Modifier.weight(1f),
        color = P.texteFort,
    )
  }

  val changerModeText: @Composable RowScope.() -> Unit = {
    Text(t("Changer de mode"), color = P.textePale)
  }
}
