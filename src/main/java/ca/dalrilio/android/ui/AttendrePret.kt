package ca.dalrilio.android.ui

import androidx.compose.runtime.snapshotFlow
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Service
import kotlinx.coroutines.flow.first

/** Suspend jusqu'à ce que [Depot.pret] retourne `true`. */
suspend fun attendrePret(service: Service): Boolean {
    // Emits again only when snapshot state read inside changes; always returns true.
    return snapshotFlow { Depot.pret(service) }.first { it }
}
