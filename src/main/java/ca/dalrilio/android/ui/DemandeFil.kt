package ca.dalrilio.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Action demandée, sous forme de paire de chaînes ; null quand il n'y en a pas. */
object DemandeFil {
  /**
   * Assigning this recomposes every composable that reads it.
   */
  var action by mutableStateOf<Pair<String, String>?>(null)
}
