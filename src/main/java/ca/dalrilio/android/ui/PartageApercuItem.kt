/*
 * Shows the shared URIs as a horizontally scrolling strip, spaced 6 dp apart with 12 dp side
 * padding.
 */
package ca.dalrilio.android.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
fun Apercu(
	uris: List<Uri>,
) {
	LazyRow(
		horizontalArrangement = Arrangement.spacedBy(6.dp),
		contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
	) {
		// One VignettePartage per URI; an empty list leaves an empty strip.
		items(uris) {
			VignettePartage(it)
		}
	}
}
