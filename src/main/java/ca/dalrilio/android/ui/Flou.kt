/*
 * Builds blurred-backdrop and glass effects on top of the Haze library, scroll-driven edge fades
 * and a floating "new message" button. A HazeState travels through LocalFlou. Content registers
 * itself as a keyed source with sourceFlou, and barreFloutee blurs only the sources picked by
 * SELECTION_LISTE or SELECTION_FIL, falling back to plain backgrounds when no state is provided.
 * rememberApparition turns a boolean condition into an animated 0–1 State, which ombreHaut passes
 * to fonduBords to mask the top edge of scrolled content. BoutonNouveau picks one of three
 * renderings from P.retro, P.ega and whether a HazeState is present.
 */
package ca.dalrilio.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazeSourceSelection
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.blur.HazeColorEffect
import dev.chrisbanes.haze.blur.hazeBlur
import dev.chrisbanes.haze.glass.GlassStyle
import dev.chrisbanes.haze.glass.hazeGlass
import ca.dalrilio.android.t
import kotlinx.coroutines.flow.collectLatest

/**
 * Fade duration in milliseconds for the top shadow, passed to rememberApparition by both ombreHaut
 * overloads.
 */
private const val DUREE_OMBRE_HAUT = 150

/**
 * Source keys passed to sourceFlou; the two selections below match sources on these exact strings.
 */
const val FLOU_MOOD = "mood"

const val FLOU_FOND = "fond"

const val FLOU_LISTE = "liste"

const val FLOU_FIL = "fil"

/**
 * The default is null, so without a provider sourceFlou does nothing and the blurred bar and the
 * button both use their opaque fallbacks.
 */
val LocalFlou = staticCompositionLocalOf<HazeState?> { null }

/**
 * Keeps only sources behind the bar keyed fond, mood or liste; content keyed fil is left out.
 * SELECTION_FIL is the mirror case and excludes liste.
 */
val SELECTION_LISTE = HazeSourceSelection.Behind.where {
    it.key == FLOU_FOND || it.key == FLOU_MOOD || it.key == FLOU_LISTE
}

val SELECTION_FIL = HazeSourceSelection.Behind.where {
    it.key == FLOU_FOND || it.key == FLOU_MOOD || it.key == FLOU_FIL
}

/**
 * Default bar style, used when barreFloutee gets no voile. The fallback tint at alpha 0.94 applies
 * when the blur cannot render. As a top-level value it is built once, so its tint follows P.clair
 * as it was at initialization.
 */
private val STYLE_BARRE = dev.chrisbanes.haze.blur.HazeBlurStyle {
    blurRadius(24.dp)
    noiseFactor(0.05f)
    colorEffects(listOf(HazeColorEffect.tint(voileBarre(if (P.clair) 0.55f else 0.68f))))
    fallbackColorEffect(HazeColorEffect.tint(voileBarre(0.94f)))
}

private val HAUTEUR_OMBRE_HAUT = 28.dp

/**
 * Moves P.menu 7% (5% when P.clair is false) toward P.accent, then sets the alpha. For example,
 * opacite 0.55 gives a colour that is 93% menu and 7% accent at alpha 0.55.
 */
private fun voileBarre(opacite: Float) =
    lerp(P.menu, P.accent, if (P.clair) 0.07f else 0.05f).copy(opacite)

/**
 * Returns the receiver unchanged when there is no state, so callers can chain it without a null
 * check.
 */
fun Modifier.sourceFlou(
    etat: HazeState?,
    cle: String,
    z: Float = 1f
): Modifier =
    if (etat == null) this else hazeSource(etat, z, cle)

@Composable
fun Modifier.barreFloutee(
    selection: HazeSourceSelection,
    opaque: Color,
    voile: Color? = null
): Modifier {
    val etat = LocalFlou.current
    // Opaque path, taken when P.plein is set or no HazeState exists. A voile is drawn at alpha
    // 0.94. Otherwise opaque is used only if it is not fully transparent; if it is, no background
    // is added.
    return if (P.plein || etat == null) {
        if (voile != null) background(voile.copy(alpha = 0.94f))
        else if (opaque.alpha > 0f) background(opaque) else this
    } else {
        // The custom style is keyed on voile, so it is rebuilt only when voile changes. The
        // P.clair choice inside it is therefore re-read only then.
        val style = if (voile == null) STYLE_BARRE else remember(voile) {
            dev.chrisbanes.haze.blur.HazeBlurStyle {
                blurRadius(24.dp)
                noiseFactor(0.05f)
                colorEffects(listOf(HazeColorEffect.tint(voile.copy(alpha = if (P.clair) 0.5f else 0.6f))))
                fallbackColorEffect(HazeColorEffect.tint(voile.copy(alpha = 0.94f)))
            }
        }
        // Blurs only the sources that both belong to etat and pass the selection.
        hazeBlur(HazeInput.Sources(etat, selection), style)
    }
}

@Composable
fun rememberApparition(dureeMs: Int = 180, condition: () -> Boolean): State<Float> {
    val actuelle = rememberUpdatedState(condition)
    // Starts at the condition's current value with no animation, so content that is already
    // visible does not fade in on first composition.
    val a = remember {
        Animatable(if (condition()) 1f else 0f)
    }
    // Runs once for the composable's lifetime. rememberUpdatedState lets this single coroutine
    // read the newest condition lambda. snapshotFlow re-runs the lambda whenever a state it reads
    // changes. collectLatest cancels a running animation, and animateTo resumes from the current
    // value, so quick toggles reverse smoothly. When P.sec is set the change snaps instead of
    // tweening.
    LaunchedEffect(Unit) {
        snapshotFlow { actuelle.value() }.collectLatest { visible ->
            val spec = if (P.sec) snap<Float>() else tween<Float>(dureeMs)
            a.animateTo(if (visible) 1f else 0f, spec)
        }
    }
    return a.asState()
}

@Composable
fun Modifier.ombreHaut(etat: LazyListState): Modifier {
    // Shown whenever the list is off its very top. Index 0 with offset 0 hides it; index 0 with
    // offset 5, or index 1, shows it.
    val a = rememberApparition(DUREE_OMBRE_HAUT) {
        etat.firstVisibleItemIndex != 0 || etat.firstVisibleItemScrollOffset != 0
    }
    return fonduBords(HAUTEUR_OMBRE_HAUT, a)
}

@Composable
fun Modifier.ombreHaut(etat: ScrollState): Modifier {
    val a = rememberApparition(DUREE_OMBRE_HAUT) { etat.value != 0 }
    return fonduBords(HAUTEUR_OMBRE_HAUT, a)
}

@Composable
fun Modifier.defilementAvecOmbre(etat: ScrollState = rememberScrollState()): Modifier =
    ombreHaut(etat).verticalScroll(etat)

// Fades the top and/or bottom edges of the content by masking it with a gradient (DstIn).
fun Modifier.fonduBords(
    hauteur: Dp,
    hautVisible: State<Float>?,
    basVisible: State<Float>? = null,
    hautDebut: () -> Float = { 0f },
    basDebut: () -> Float = { 0f }
): Modifier =
    if (P.sec) this
    else this
        .graphicsLayer {
            // Offscreen compositing is needed so that the DstIn masks below cut only this layer's
            // pixels and not what lies behind it. When both fades are at 0 the strategy drops back
            // to Auto, which avoids the extra buffer.
            compositingStrategy = when {
                (hautVisible?.value ?: 0f) > 0f || (basVisible?.value ?: 0f) > 0f ->
                    CompositingStrategy.Offscreen

                else -> CompositingStrategy.Auto
            }
        }
        .drawWithCache {
            // Computed in the cache block, so it is recomputed only when the size or density
            // changes.
            val hPx = hauteur.toPx()
            onDrawWithContent {
                drawContent()
                // DstIn keeps the content scaled by the mask alpha. With haut = 1 and hPx = 56,
                // content is invisible at depart and fully visible at depart + 56. The rect starts
                // at 0, so clamping also fades the area above depart.
                val haut = hautVisible?.value ?: 0f
                if (haut > 0f) {
                    val depart = hautDebut()
                    val finy = depart + hPx
                    val voile = Brush.verticalGradient(
                        listOf(Color.Black.copy(alpha = 1f - haut), Color.Black),
                        depart,
                        finy
                    )
                    drawRect(
                        brush = voile,
                        topLeft = Offset.Zero,
                        size = Size(size.width, finy),
                        blendMode = BlendMode.DstIn
                    )
                }
                val bas = basVisible?.value ?: 0f
                if (bas > 0f) {
                    // Mirrors the top fade. depart sits basDebut() above the bottom, the mask runs
                    // from opaque at depart − hPx to 1 − bas at depart, and the rect reaches the
                    // bottom edge, so rows below depart take the final alpha.
                    val depart = size.height - basDebut()
                    val voile = Brush.verticalGradient(
                        listOf(Color.Black, Color.Black.copy(alpha = 1f - bas)),
                        depart - hPx,
                        depart
                    )
                    drawRect(
                        brush = voile,
                        topLeft = Offset(0f, depart - hPx),
                        size = Size(size.width, size.height - (depart - hPx)),
                        blendMode = BlendMode.DstIn
                    )
                }
            }
        }

@Composable
fun BoutonNouveau(onClick: () -> Unit) {
    // Three variants are checked in order, P.retro then P.ega. Each returns early, so only one of
    // them renders.
    if (P.retro) {
        BoutonNouveauRetro(onClick)
        return
    }
    if (P.ega) {
        androidx.compose.material3.FloatingActionButton(
            onClick = onClick,
            shape = androidx.compose.ui.graphics.RectangleShape,
            containerColor = P.accentPlein,
            contentColor = P.surAccent
        ) {
            androidx.compose.material3.Icon(
                Icons.Filled.Add,
                contentDescription = t("Nouveau message")
            )
        }
        return
    }
    val flou = LocalFlou.current
    val interaction = remember { MutableInteractionSource() }
    val enfoncé by interaction.collectIsPressedAsState()
    // Shrinks to 0.9 while pressed, using a bouncy spring (damping 0.5, stiffness 1500).
    val échelle by animateFloatAsState(
        targetValue = if (enfoncé) 0.9f else 1f,
        animationSpec = spring(0.5f, 1500f),
        label = "echelle"
    )
    val forme = RoundedCornerShape(16.dp)
    androidx.compose.foundation.layout.Box(
        Modifier
            .graphicsLayer { scaleX = échelle; scaleY = échelle }
            .size(56.dp)
            .shadow(
                8.dp,
                forme,
                ambientColor = Color.Black.copy(alpha = 0.30f),
                spotColor = Color.Black.copy(alpha = 0.40f)
            )
            .then(
                if (flou != null && android.os.Build.VERSION.SDK_INT >= 31)
                    Modifier.hazeGlass(HazeInput.Sources(flou, SELECTION_LISTE), STYLE_PASTILLE)
                else
                    Modifier.background(P.accentPlein, forme)
            )
            .clip(forme)
            .drawWithCache {
                val trait = 1.dp.toPx()
                val lueurCarrée = Brush.verticalGradient(
                    0f to Color.White.copy(alpha = 0.35f),
                    0.5f to Color.White.copy(alpha = 0.05f),
                    1f to Color.White.copy(alpha = 0.12f)
                )
                val reflet = Brush.verticalGradient(
                    listOf(Color.White.copy(alpha = 0.18f), Color.Transparent),
                    0f, size.height * 0.45f
                )
                // Highlights are drawn before drawContent, so the icon and the ripple end up above
                // them.
                onDrawWithContent {
                    drawRect(
                        reflet,
                        Offset.Zero,
                        Size(size.width, size.height * 0.45f)
                    )
                    val rayon = 16.dp.toPx()
                    // The stroke is inset by half its width so it lies fully inside the bounds,
                    // and the radius shrinks by the same amount to stay concentric with the 16dp
                    // shape.
                    drawRoundRect(
                        lueurCarrée,
                        topLeft = Offset(trait / 2, trait / 2),
                        size = Size(size.width - trait, size.height - trait),
                        cornerRadius = androidx.compose.ui.geometry.CornerRadius(rayon - trait / 2),
                        style = Stroke(trait)
                    )
                    drawContent()
                }
            }
            .clickable(
                interactionSource = interaction,
                indication = ripple(color = P.surAccent),
                onClick = onClick
            )
            .then(Modifier.semantics { role = Role.Button }),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            Icons.Filled.Add, contentDescription = t("Nouveau message"),
            tint = P.surAccent, modifier = Modifier.size(28.dp)
        )
    }
}

/**
 * Glass look for the button. It uses the same 16dp corners as forme, with the accent tint at alpha
 * 0.84.
 */
private val STYLE_PASTILLE = GlassStyle.regular.then {
    shape(RoundedCornerShape(16.dp))
    tint(P.accentPlein.copy(alpha = 0.84f))
    specularIntensity(0.28f)
    edgeShadow(Color.Black.copy(alpha = 0.18f))
}
