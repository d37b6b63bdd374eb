/*
 * Compose state for the conversation conv: two flags, a string list and two nullable error texts,
 * whose changes recompose their readers.
 */
package ca.dalrilio.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Une conversation cible et son état. */
class Cible(val conv: String) {
  var lance by mutableStateOf(false)
  var copie by mutableStateOf(false)
  var tmps by mutableStateOf(listOf<String>())
  var erreurConnexion by mutableStateOf<String?>(null)
  var erreurCopie by mutableStateOf<String?>(null)
}
