// Stands in for haze's utils module (dev.chrisbanes.haze:haze-utils), which no registry serves:
// haze-android 2.0.0 core calls requirePlatformContext() from its effect node. On Android the
// platform context is the composition's LocalContext.
package dev.chrisbanes.haze

import android.content.Context
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.platform.LocalContext

fun CompositionLocalConsumerModifierNode.requirePlatformContext(): Context = currentValueOf(LocalContext)
