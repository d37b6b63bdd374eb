/*
 * Animates the list to its first item only when the message list is non-empty.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.lazy.LazyListState
import ca.dalrilio.android.Msg

suspend fun scrollToTopIfNotEmpty(liste: List<Msg>, etat: LazyListState) {
    if (!liste.isEmpty()) {
        etat.animateScrollToItem(0)
    }
}
