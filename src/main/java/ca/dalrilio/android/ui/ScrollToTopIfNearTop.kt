package ca.dalrilio.android.ui

import androidx.compose.foundation.lazy.LazyListState

// Follows new messages only when the user is writing here and the list is already at (or very near) the top.
suspend fun scrollToTopIfNearTop(ecritIci: Boolean, etat: LazyListState, seuilBas: Int) {
    // At item 0 any offset counts as near. At item 1, only an offset within seuilBas counts.
    if (ecritIci && etat.firstVisibleItemIndex <= 1 && (etat.firstVisibleItemIndex == 0 || etat.firstVisibleItemScrollOffset <= seuilBas)) {
        etat.animateScrollToItem(0)
    }
}
