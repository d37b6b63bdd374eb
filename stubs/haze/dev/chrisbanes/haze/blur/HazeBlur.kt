// Stands in for haze's blur module (dev.chrisbanes.haze.blur), which no registry serves.
// Only what the app's ui/Flou.kt calls: HazeBlurStyle { blurRadius, noiseFactor, colorEffects,
// fallbackColorEffect }, HazeColorEffect.tint and Modifier.hazeBlur. The blur is real: the
// sources chosen by the HazeInput (haze-android core) are drawn into a GraphicsLayer that
// carries a Compose BlurEffect (API 31+); below API 31 the fallback tint is drawn instead.
package dev.chrisbanes.haze.blur

import android.graphics.Bitmap
import android.os.Build
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeEffectDrawScope
import dev.chrisbanes.haze.HazeEffectFactory
import dev.chrisbanes.haze.HazeEffectRenderer
import dev.chrisbanes.haze.HazeEffectRuntimeDrawScope
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.hazeEffect
import kotlin.random.Random

/** A colour laid over the blurred backdrop. */
class HazeColorEffect private constructor(val color: Color) {
    companion object {
        fun tint(color: Color): HazeColorEffect = HazeColorEffect(color)
    }
}

/** A blur style; the block is run at each draw, so colours read there follow the current theme. */
class HazeBlurStyle(private val block: Builder.() -> Unit) {
    class Builder {
        var radius: Dp = 20.dp; private set
        var noise: Float = 0f; private set
        var effects: List<HazeColorEffect> = emptyList(); private set
        var fallback: HazeColorEffect? = null; private set
        fun blurRadius(r: Dp) { radius = r }
        fun noiseFactor(f: Float) { noise = f }
        fun colorEffects(l: List<HazeColorEffect>) { effects = l }
        fun fallbackColorEffect(e: HazeColorEffect) { fallback = e }
    }

    internal fun resolve(): Builder = Builder().apply(block)
}

/** Blurs what the [input] sources draw behind this element, then lays the style's tints over it. */
fun Modifier.hazeBlur(input: HazeInput, style: HazeBlurStyle): Modifier =
    hazeEffect(BlurFactory, input, style)

private object BlurFactory : HazeEffectFactory<HazeBlurStyle> {
    override fun createRenderer(): HazeEffectRenderer<HazeBlurStyle> = BlurRenderer()
}

private class BlurRenderer : HazeEffectRenderer<HazeBlurStyle> {
    private val layer = BlurLayer()

    override fun HazeEffectDrawScope.draw(style: HazeBlurStyle) {
        val s = style.resolve()
        if (layer.drawBlurred(this, s.radius)) {
            s.effects.forEach { drawRect(it.color) }
            drawNoise(this, s.noise)
        } else {
            (s.fallback?.let { listOf(it) } ?: s.effects).forEach { drawRect(it.color) }
        }
    }

    override fun dispose() = layer.release()
}

/** One GraphicsLayer kept per effect, holding the inputs with a blur RenderEffect. */
internal class BlurLayer {
    private var layer: GraphicsLayer? = null
    private var context: GraphicsContext? = null

    /** Draws the blurred inputs; false when this device can't blur (then nothing is drawn). */
    fun drawBlurred(scope: HazeEffectDrawScope, radius: Dp): Boolean {
        if (Build.VERSION.SDK_INT < 31 || scope !is HazeEffectRuntimeDrawScope) return false
        val l = layer ?: scope.requireGraphicsContext().let { g ->
            context = g
            g.createGraphicsLayer().also { layer = it }
        }
        val px = with(scope) { radius.toPx() }
        l.renderEffect = if (px > 0f) BlurEffect(px, px, TileMode.Clamp) else null
        scope.run { l.record { val dans = this; scope.run { dans.drawInput() } } }
        scope.drawLayer(l)
        return true
    }

    fun release() {
        layer?.let { context?.releaseGraphicsLayer(it) }
        layer = null
        context = null
    }
}

/** A small tile of grey grain, repeated over the effect at [factor] opacity. */
private val grain: ImageBitmap by lazy {
    val n = 64
    val r = Random(7)
    val px = IntArray(n * n) { val v = r.nextInt(256); (0xFF shl 24) or (v shl 16) or (v shl 8) or v }
    Bitmap.createBitmap(px, n, n, Bitmap.Config.ARGB_8888).asImageBitmap()
}

internal fun drawNoise(scope: HazeEffectDrawScope, factor: Float) {
    if (factor <= 0f) return
    scope.drawRect(ShaderBrush(ImageShader(grain, TileMode.Repeated, TileMode.Repeated)), alpha = factor.coerceAtMost(1f))
}
