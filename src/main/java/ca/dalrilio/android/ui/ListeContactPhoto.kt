/*
 * Holds one ContactTrouve and draws its photo through PhotoContact at 42 dp when invoked from
 * composable code.
 */
package ca.dalrilio.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import ca.dalrilio.android.ContactTrouve

internal class ListeContactPhoto(
    private val contact: ContactTrouve,
) {
    @Composable
    operator fun invoke() = PhotoContact(contact.photo, 42.dp)
}
