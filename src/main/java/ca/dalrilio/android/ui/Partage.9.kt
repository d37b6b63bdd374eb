package ca.dalrilio.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap

private fun updateEcranPartageText(state: MutableState<String>, s: String) { state.value = s }
/**
 * The whole list is replaced because Compose notices only new assignments, not in-place changes.
 */
private fun updateCibles(state: MutableState<List<Cible>>, l: List<Cible>) { state.value = l }
private fun updateChoixText(state: MutableState<String>, s: String) { state.value = s }
/**
 * Null means no image is set.
 */
private fun readImage(state: State<ImageBitmap?>): ImageBitmap? = state.value
