/*
 * Composable callable that draws the found contact's photo at 42 dp through PhotoContact.
 */
package ca.dalrilio.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import ca.dalrilio.android.ContactTrouve

/** Photo du contact trouvé, en 42 dp. */
internal class NouveauMessagePhoto(private val c: ContactTrouve) {
    @Composable operator fun invoke() {
        PhotoContact(c.photo, 42.dp)
    }
}
