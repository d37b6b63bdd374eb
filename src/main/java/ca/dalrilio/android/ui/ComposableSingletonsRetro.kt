/*
 * Provides two shared composable lambdas that draw nothing: one plain, one with a RowScope
 * receiver.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/* Composables-lambdas singletons de l'écran Retro. */

internal val lambdaVide: @Composable () -> Unit = { }

internal val lambdaVideRangee: @Composable RowScope.() -> Unit = { }
