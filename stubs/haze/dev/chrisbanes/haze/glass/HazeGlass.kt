// Stands in for haze's glass module (dev.chrisbanes.haze.glass), which no registry serves.
// Only what the app's ui/Flou.kt calls: GlassStyle.regular.then { shape, tint, specularIntensity,
// edgeShadow } and Modifier.hazeGlass. The glass is drawn for real: the blurred backdrop (see the
// blur stand-in, Compose BlurEffect over haze-android core's inputs) clipped to the shape, the
// tint, a top sheen whose strength is the specular intensity, and an inner rim in the edge colour.
package dev.chrisbanes.haze.glass

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeEffectDrawScope
import dev.chrisbanes.haze.HazeEffectFactory
import dev.chrisbanes.haze.HazeEffectRenderer
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.blur.BlurLayer
import dev.chrisbanes.haze.hazeEffect

/** A glass style; each [then] block adds settings over the previous ones, run at each draw. */
class GlassStyle private constructor(private val blocks: List<Builder.() -> Unit>) {
    class Builder {
        var shape: Shape = RectangleShape; private set
        var tint: Color = Color.White.copy(alpha = 0.12f); private set
        var specular: Float = 0.2f; private set
        var edge: Color = Color.Black.copy(alpha = 0.12f); private set
        var blur: Dp = 16.dp; private set
        fun shape(s: Shape) { shape = s }
        fun tint(c: Color) { tint = c }
        fun specularIntensity(f: Float) { specular = f }
        fun edgeShadow(c: Color) { edge = c }
    }

    fun then(block: Builder.() -> Unit): GlassStyle = GlassStyle(blocks + block)

    internal fun resolve(): Builder = Builder().apply { blocks.forEach { it() } }

    companion object {
        /** Ordinary glass: a 16 dp blur under a faint white tint. */
        val regular: GlassStyle = GlassStyle(emptyList())
    }
}

/** Draws the [input] sources behind this element as glass of the given [style]. */
fun Modifier.hazeGlass(input: HazeInput, style: GlassStyle): Modifier =
    hazeEffect(GlassFactory, input, style)

private object GlassFactory : HazeEffectFactory<GlassStyle> {
    override fun createRenderer(): HazeEffectRenderer<GlassStyle> = GlassRenderer()
}

private class GlassRenderer : HazeEffectRenderer<GlassStyle> {
    private val layer = BlurLayer()

    override fun HazeEffectDrawScope.draw(style: GlassStyle) {
        val s = style.resolve()
        val scope = this
        val path = Path().apply { addOutline(s.shape.createOutline(size, layoutDirection, scope)) }
        clipPath(path) {
            val blurred = layer.drawBlurred(scope, s.blur)
            // Without a blur the tint is drawn opaque, so the glass stays readable.
            drawRect(if (blurred) s.tint else s.tint.copy(alpha = 1f))
            drawRect(
                Brush.verticalGradient(
                    listOf(Color.White.copy(alpha = s.specular.coerceIn(0f, 1f)), Color.Transparent),
                    0f, size.height * 0.5f,
                ),
                Offset.Zero, size.copy(height = size.height * 0.5f),
            )
            // The stroke is centred on the outline, so inside the clip it shows as a 1.5 dp inner rim.
            drawPath(path, s.edge, style = Stroke(1.5.dp.toPx() * 2))
        }
    }

    override fun dispose() = layer.release()
}
