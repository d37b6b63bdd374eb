package ca.dalrilio.android.ui

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.keyframes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext

internal const val ECHELLE_EMOJI_SEUL = 3.0f

// Durée du rebond.
private const val DUREE_POP = 420

/**
 * Fait surgir une bulle d'emoji-seul avec un rebond d'échelle. Le rebond n'est joué que si
 * [debut] est non nul et que les animations système sont actives ; l'échelle de départ est
 * retenue à la première composition, de sorte que le rebond ne se joue qu'une seule fois.
 */
@Composable
internal fun Modifier.popElastique(debut: Long?): Modifier {
    val context = LocalContext.current
    val animationsActives = remember {
        // Any failure reading the setting counts as animations enabled; a scale of 0 disables
        // them.
        val scale = runCatching {
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        }.getOrDefault(1f)
        scale > 0f
    }
    val active = debut != null && animationsActives
    // Initial value is fixed at first composition, so a bubble that becomes active later starts at
    // 1 and never pops.
    val echelle = remember { Animatable(if (active) 0f else 1f) }
    LaunchedEffect(active) {
        // Skips the animation when a restarted effect finds the scale already at 1.
        if (active && echelle.value < 1f) {
            echelle.animateTo(
                targetValue = 1f,
                animationSpec = keyframes {
                    durationMillis = DUREE_POP
                    // Keyframes fall at 45% (189/420) and about 72% (302/420) of the duration.
                    1.25f at 189 using FastOutSlowInEasing // dépasse jusqu'à 1.25…
                    0.95f at 302 using FastOutSlowInEasing // …retombe à 0.95 avant de se poser à 1
                },
            )
        }
    }
    // Reading the value inside the layer block updates the scale without recomposing.
    return this.graphicsLayer {
        scaleX = echelle.value
        scaleY = echelle.value
    }
}
