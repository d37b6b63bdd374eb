/*
 * Holds one composable lambda in an object so every use shares one instance: an Add icon whose
 * content description is a literal passed through t.
 */
package ca.dalrilio.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import ca.dalrilio.android.t

// Shared composable lambdas used by the blurred overlay screen.
internal object ComposableSingletonsFlou {

    internal val `lambda$_207370087`: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Add,
            contentDescription = t("Nouveau message"),
        )
    }
}
