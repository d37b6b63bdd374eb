package ca.dalrilio.android.ui

import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Shapes
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ca.dalrilio.android.R
import kotlin.math.sqrt

/**
 * The id is the lookup key for depuis. Changing one makes that theme fall back to SOMBRE.
 */
enum class Theme(val id: String) {
    SOMBRE("sombre"),
    VERRE("verre"),
    EGA("ega"),
    LIVE("live"),
    SIRENE("sirene");
    companion object {
        // Thème inconnu ou absent : SOMBRE.
        fun depuis(id: String?): Theme = entries.firstOrNull { it.id == id } ?: SOMBRE
    }
}

// =====================================================================
// Le langage visuel de Dalrilio : les teintes, les palettes des thèmes,
// les formes, les champs, le fond de la fenêtre et l'habillage
// Material de toute l'application (DalrilioTheme).
// =====================================================================

// ── Les couleurs d'ensemble (d'un seul tenant) ──
private const val ACCENT = 0x3B82F6L
private const val ACCENT_2 = 0x8B5CF6L
private const val DANGER = 0xDC2626L

// ── Couleurs de la palette EGA, par leur code ──
internal const val EGA_BLANC = 0xFFFFFFL
internal const val EGA_BLEU = 0x0000AAL
internal const val EGA_CYAN_VIF = 0x55FFFFL
internal const val EGA_GRIS = 0x555555L
internal const val EGA_GRIS_CLAIR = 0xAAAAAAL
internal const val EGA_JAUNE = 0xFFFF55L
internal const val EGA_MAGENTA_VIF = 0xFF55FFL
internal const val EGA_NOIR = 0x000000L
internal const val EGA_ROUGE_VIF = 0xFF5555L
internal const val EGA_VERT_VIF = 0x55FF55L

private const val FOND_VERRE = 0xEBE9F5L // fond du thème verre (teinte lavande)
internal const val GRIS_2000 = 0xD4D0C8L // le gris des fenêtres du thème sirène
private const val PECHE = 0xFFA878L
private const val SUCCES = 0x16A34AL
private const val TEXTE = 0x6A6A72L
private const val TEXTE_FORT = 0x262628L
private const val TEXTE_PALE = 0x9A9A9DL
private val TRANSPARENT = Color.Transparent

/**
 * fondVerre tests the id "lavande" by value, so renaming it changes that teinte's glass
 * background.
 */
internal val TEINTES: List<Teinte> = listOf(
    Teinte("lavande", "Lavande", 250f, ACCENT, ACCENT_2, PECHE),
    Teinte("rose", "Rose", 335f, 0xDB2F74, 0xB03FD0, 0xFFB38A),
    Teinte("peche", "Pêche", 20f, 0xE0552B, 0xD93A6A, 0xFFD166),
    Teinte("citron", "Citron", 52f, 0xB07A00, 0xD08A00, 0x9BE27A),
    Teinte("menthe", "Menthe", 155f, 0x0B8F6A, 0x14A3A0, 0xB8E86A),
    Teinte("ciel", "Ciel", 200f, 0x0A7FC4, 0x1AA6C9, 0x7BE0C4),
    Teinte("lilas", "Lilas", 285f, 0x9333EA, 0xC026D3, 0xF9A8D4),
    Teinte("corail", "Corail", 5f, 0xD93B3B, 0xE0613A, 0xFFC078)
)

@JvmField
internal val POLICE_IBM = FontFamily(Font(R.font.pxplus_ibm_vga_8x16)) // police IBM VGA 8×16

/** Couleur opaque à partir d'un code 0xRRGGBB. */
internal fun couleur(hex: Long): Color = Color(hex or 0xFF000000L)

private fun c(hex: Long): Color = couleur(hex)

/**
 * The alpha replaces the colour's own, e.g. ca(TEXTE_PALE, 0.35f) is 35% opaque.
 */
private fun ca(hex: Long, a: Float): Color = c(hex).copy(alpha = a)

private fun blanc(a: Float): Color = Color.White.copy(alpha = a)

/** Couleur HSL, l'angle ramené dans [0, 360). */
internal fun hsl(angle: Float, s: Float, l: Float): Color =
    Color.hsl((angle % 360f + 360f) % 360f, s, l)

/** Le fond du verre : la teinte lavande a sa couleur propre, les
 *  autres une couleur très claire à l'angle de la teinte. */
private fun fondVerre(t: Teinte): Color =
    if (t.id == "lavande") c(FOND_VERRE) else hsl(t.angle, 0.40f, 0.935f)

// ── Les palettes des cinq thèmes ──
internal fun sombre(): Palette = Palette(
    Theme.SOMBRE, c(0x1C1C1E), c(0x1C1C1E), c(0x1C1C1E), c(0x252527), c(0x000000), c(0x2C2C2E),
    TRANSPARENT, TRANSPARENT, c(0x1C1C1E), c(0x333336), c(0x3A3A3C), c(0x2E2E30), c(0x333335),
    c(0x2C2C2E), c(0x1C1C1E), c(0xFFFFFF), c(0xC7C7CC), c(0x8E8E93), c(0xA0A0A5), c(0xA0A0A5),
    c(0x2F6BFF), c(0x2F6BFF), SolidColor(c(0x2F6BFF)), Color.White,
    c(0xFFFFFF), c(0xF08A6C), c(0x2C2C2E), c(0xFFFFFF), c(0x8E8E93), blanc(0.7f), c(0xA8DCFF),
    c(0xFFB4AE), c(0x48484A), c(0xFFD60A), c(0xFF453A), c(0x30D158), c(0xD97706), c(ACCENT)
)

/** Le thème verre : surfaces blanches translucides sur un fond à la
 *  teinte, dégradé d'accent et trois halos de couleur. */
internal fun verre(t: Teinte): Palette = Palette(
    Theme.VERRE, fondVerre(t), blanc(0.5f), TRANSPARENT, blanc(0.5f), blanc(0.42f), blanc(0.85f),
    blanc(0.95f), blanc(0.75f), fondVerre(t), blanc(0.7f), blanc(0.82f), blanc(0.45f), blanc(0.55f),
    lerp(fondVerre(t), Color.White, 0.94f), blanc(0.72f),
    c(TEXTE_FORT), c(TEXTE), c(TEXTE_PALE), c(TEXTE), c(TEXTE), c(t.accent), c(t.accent),
    Brush.linearGradient(listOf(c(t.accent), c(t.accent2)), Offset.Zero, Offset.Infinite),
    Color.White, c(TEXTE_FORT), c(t.accent2), blanc(0.5f), c(TEXTE),
    c(TEXTE_PALE), blanc(0.8f), c(0x5EEAD4), c(0xFCA5A5), ca(TEXTE_PALE, 0.35f), c(0xFBBF24), c(DANGER),
    c(SUCCES), c(0xD97706), c(ACCENT),
    listOf(
        Halo(c(t.accent), 0.42f, -180f, -220f, 760f),
        Halo(c(t.accent2), 0.36f, 760f, -160f, 720f),
        Halo(c(t.halo), 0.4f, 300f, 520f, 760f)
    )
)

/**
 * Palette arguments are positional, so swapping two of them silently swaps two roles.
 */
internal fun egaPalette(): Palette = Palette(
    Theme.EGA, c(EGA_NOIR), c(EGA_NOIR), c(EGA_NOIR), c(EGA_NOIR), c(EGA_NOIR), c(EGA_NOIR),
    c(EGA_GRIS_CLAIR), c(EGA_GRIS), c(EGA_GRIS), c(EGA_NOIR), c(EGA_BLEU), c(EGA_GRIS), c(EGA_GRIS),
    c(EGA_NOIR), c(EGA_NOIR), c(EGA_BLANC), c(EGA_GRIS_CLAIR), c(EGA_GRIS_CLAIR), c(EGA_GRIS_CLAIR),
    c(EGA_GRIS_CLAIR), c(EGA_CYAN_VIF), c(EGA_BLEU), SolidColor(c(EGA_BLEU)),
    c(EGA_BLANC), c(EGA_JAUNE), c(EGA_JAUNE), c(EGA_NOIR), c(EGA_JAUNE), c(EGA_GRIS), c(EGA_GRIS_CLAIR),
    c(EGA_CYAN_VIF), c(EGA_ROUGE_VIF), c(EGA_GRIS), c(EGA_JAUNE), c(EGA_ROUGE_VIF), c(EGA_VERT_VIF),
    c(0xAA5500), c(EGA_BLEU)
)

internal fun livePalette(): Palette = Palette(
    Theme.LIVE, c(0xD7E9FB), ca(0xEAF3FD, 0.86f), c(0xCFE3FA), c(0xD6E8FB), c(0xF7FBFF),
    c(0xFFFFFF), c(0x94BBE8), c(0x94BBE8), c(0xC3DBF5), c(0xF6FAFF), c(0xD4E6FA), c(0xE3F0FD),
    c(0xB9D3F1), c(0xF7FBFF), c(0xFFFFFF), c(0x12335E), c(0x1D2F4A), c(0x4D6584), c(0x3F5D85),
    c(0x1F5FB8), c(0x0B5BC4), c(0x2F7EE0), BRILLANT_LIVE, Color.White,
    c(0x12335E), c(0x0B5BC4), c(0xE3F0FD), c(0x3F5D85), c(0x5D7088), blanc(0.85f), c(0xBFF0A8),
    c(0xFFC2B8), c(0xA9C0DC), c(0xF2C230), c(0xC0281A), c(0x2F8A22), c(0xC07A12), c(0x2F7EE0),
    emptyList(),
    c(0xDCEBFC), Color.White, blanc(0.88f), Color.White,
    c(0xFFF3A0), c(0xBCD9FB)
)

internal fun sirenePalette(): Palette = Palette(
    Theme.SIRENE, c(GRIS_2000), c(GRIS_2000), c(GRIS_2000), c(GRIS_2000), c(0xFFFFFF),
    c(0xFFFFFF), c(0x808080), c(0x808080), c(0xC0C0C0), c(0xFFFFFF), c(0xC9D3EA), c(0xE4F3E0),
    c(0x808080), c(GRIS_2000), c(0xFFFFFF), c(0x000000), c(0x202020), c(0x505050), c(0x404040), c(0x202020),
    c(0x1F6F2A), c(0x2E9A3F), SolidColor(c(0x2E9A3F)), Color.White,
    c(0x000000), c(0xC01818), c(0xFFFFE1), c(0x000000), c(0x6A6A6A), blanc(0.85f), c(0xB8F5A8), c(0xFFB4AE),
    c(0xA0A0A0), c(0xFFE26A), c(0xC01818), c(0x1F8A2F), c(0x8A6200), c(0x2E9A3F),
    emptyList(),
    c(GRIS_2000), Color.White, blanc(0.88f), Color.White, c(0xFFFF99),
    c(0x0A246A), Color.White
)

// ── Les formes ──
internal fun rayon(r: Dp): Dp = if (P.carre) 0.dp else r

internal fun forme(r: Dp): Shape = if (P.carre) RectangleShape else RoundedCornerShape(r)

internal val formeRonde get() = if (P.carre) RectangleShape else CircleShape
/**
 * The 50 is a percentage of the smaller side, so the ends are fully round.
 */
internal val formePilule get() = if (P.carre) RectangleShape else RoundedCornerShape(50)

// Les rayons des bulles, coin par coin.
internal fun formeBulle(hautGauche: Dp, hautDroit: Dp, basDroit: Dp, basGauche: Dp): Shape =
    if (P.carre) RectangleShape else RoundedCornerShape(hautGauche, hautDroit, basDroit, basGauche)

/**
 * La carte : clip de la forme, fond, et un trait fin si le bord est
 * visible ; en sirène, fond et relief.
 */
internal fun Modifier.carte(
    r: Dp, fond: Color = P.surface, bord: Color = P.bordCarte
): Modifier {
    // In sirène the radius and the bord argument are ignored: there is no clip and no border, only
    // background and relief.
    if (P.sirene) return background(fond).relief(true)
    val s = forme(r)
    // The clip comes before background so the fill doesn't spill past rounded corners. The border
    // reuses the same shape so it follows the clip.
    val m = clip(s).background(fond)
    // A transparent border, as in several palettes, skips the border modifier entirely.
    return if (bord.alpha > 0) m.border(1.dp, bord, s) else m
}

internal val HAUT_CHAMP = 44.dp
/**
 * This is half the minimum height, so a field at 44 dp is a full pill. Taller fields keep 22 dp
 * corners.
 */
internal val RAYON_CHAMP = HAUT_CHAMP / 2

/**
 * These are getters, so they follow P.carre at each read instead of freezing the first theme.
 */
internal val formeChamp get() = forme(RAYON_CHAMP)

internal fun Modifier.champRond(): Modifier =
    heightIn(min = HAUT_CHAMP).carte(RAYON_CHAMP)

// Ces indicateurs disent seulement quel thème est actif : sombre seul
// (ni clair ni EGA) ou verre seul (clair, ni live ni sirène).
private val sombreSeul get() = !P.clair && !P.ega

private val verreSeul get() = P.clair && !P.live && !P.sirene

// Dans ces deux thèmes, les champs ont leur propre fond et leur bord.
private val champAPart get() = sombreSeul || verreSeul

internal val fondChampSurface
    get() = when {
        sombreSeul -> c(0x3A3A3C)
        verreSeul -> P.fond // le fond vu à travers
        else -> P.surface
    }

internal val bordChampSurface
    get() = when {
        sombreSeul -> c(0x4A4A4E)
        verreSeul -> Color.Black.copy(alpha = .12f)
        else -> P.bordCarte
    }

internal fun Modifier.champSurface(): Modifier =
    heightIn(min = HAUT_CHAMP).carte(RAYON_CHAMP, fondChampSurface, bordChampSurface)

@Composable
internal fun couleursChamp(): TextFieldColors = if (champAPart) OutlinedTextFieldDefaults.colors(
    focusedContainerColor = fondChampSurface,
    unfocusedContainerColor = fondChampSurface,
    cursorColor = P.accent,
    focusedBorderColor = P.accent,
    unfocusedBorderColor = bordChampSurface
) else OutlinedTextFieldDefaults.colors(
    cursorColor = P.accent,
    focusedBorderColor = P.accent
)

/** Le cadre des éléments flottants : ombre portée dure (EGA, sirène)
 *  ou douce, fond de menu, et bord selon le thème. */
internal fun Modifier.flottant(r: Dp): Modifier {
    val s = forme(r)
    return when {
        // The drawBehind comes before background and there is no clip, so the grey rect offset 3
        // dp down and right shows outside the bounds as a hard shadow. The background then covers
        // the overlapping part.
        P.ega -> drawBehind {
            val px = 3.dp.toPx()
            drawRect(c(EGA_GRIS), topLeft = Offset(px, px), size = size)
        }
            .background(c(EGA_NOIR)).border(1.dp, c(EGA_GRIS_CLAIR), s)

        P.sirene -> drawBehind {
            val px = 2.dp.toPx()
            drawRect(c(0x404040).copy(alpha = .45f), topLeft = Offset(px, px), size = size)
        }
            .background(P.menu).relief(false)

        else -> shadow(8.dp, s)
            .clip(s).background(P.menu)
            .let { if (P.bordCarte.alpha > 0) it.border(1.dp, P.bordCarte, s) else it }
    }
}

/** Le fond de la fenêtre : dégradé (live), aplat, ou aplat recouvert
 *  des halos radiaux de la palette. */
internal fun Modifier.fondFenetre(): Modifier {
    val p = Apparence.palette
    return when {
        // Live is tested first, so any halos a live palette carried would never be drawn.
        p.live -> drawBehind {
            // The gradient ends at 36% of the width and the full height, so it runs steeply
            // downward. On a 1000 px wide window the end point is x = 360.
            val w = size.width * 0.36f
            drawRect(
                Brush.linearGradient(
                    0.0f to c(0x5F9FE8), 0.45f to c(0x9CC7F4),
                    1.0f to c(0xD7E9FB), start = Offset.Zero, end = Offset(w, size.height)
                )
            )
        }
        p.halos.isEmpty() -> this.background(p.fond)
        else -> background(p.fond).drawBehind {
            // Les halos sont placés sur une surface de référence de
            // 1280×820 ; leur taille suit l'échelle de la fenêtre et
            // leur centre se fixe en fractions de la surface.
            val rappel = sqrt(size.width * size.height) / sqrt(1_049_600f)
            for (h in p.halos) {
                // x and y give the top-left corner of the halo's box, so the centre is offset by
                // half its size. A halo with x = -180 and size 760 has r = 380, and its centre
                // lands at 200/1280 ≈ 0.156 of the width.
                val r = h.taille / 2f
                val centre = Offset(
                    (h.x + r) / 1280f * size.width,
                    (h.y + r) / 820f * size.height
                )
                // Intensité renforcée, plafonnée à l'opacité pleine.
                val k = (h.opacite * 1.9f).coerceAtMost(1f)
                // The gradient and the circle share the radius cr × 2, which is the full halo size
                // times the scale. The last stop is fully transparent, so each halo fades out
                // before its edge and never shows a hard rim.
                val cr = r * rappel
                drawCircle(
                    Brush.radialGradient(
                        0.0f to h.couleur.copy(alpha = .95f * k),
                        0.25f to h.couleur.copy(alpha = .84f * k),
                        0.50f to h.couleur.copy(alpha = .50f * k),
                        0.75f to h.couleur.copy(alpha = .16f * k),
                        1.0f to h.couleur.copy(alpha = 0f), center = centre, radius = cr * 2f
                    ), radius = cr * 2f, center = centre
                )
            }
        }
    }
}

/** Interrupteur à glissière : la pastille glisse vers la droite
 *  quand il est actif ; un toucher inverse l'état. */
@Composable
fun Interrupteur(actif: Boolean, changer: (Boolean) -> Unit) {
    // The 18 dp travel is the 44 dp track, minus 3 dp of padding on each side, minus the 20 dp
    // knob: 44 − 6 − 20 = 18. The knob's height fits the same way: 26 − 6 = 20. With P.sec set,
    // the knob jumps instead of springing.
    val decalage by animateDpAsState(
        if (actif) 18.dp else 0.dp,
        if (P.sec) snap() else spring(),
        label = "interrupteur"
    )
    // The clip comes before clickable so the ripple stays inside the pill. Clickable comes before
    // padding so the whole 44×26 dp area takes the touch.
    Box(
        Modifier.size(44.dp, 26.dp).clip(formePilule)
            .let { if (actif) it.background(P.degrade) else it.background(P.interrupteurEteint) }
            .clickable { changer(!actif) }
            .padding(3.dp)
    ) {
        // The start padding is what slides the knob. No shadow is drawn when shapes are square.
        val pastille = Modifier.padding(start = decalage).size(20.dp)
            .let { if (!P.carre) it.shadow(2.dp, CircleShape) else it }
            .clip(formeRonde)
            .background(if (P.sirene) c(GRIS_2000) else Color.White)
        Box(if (P.sirene) pastille.relief(false, 1.5.dp) else pastille)
    }
}

internal val formeBouton get() = if (P.carre) RectangleShape else CircleShape

/** En EGA, le fond d'avatar devient la couleur la plus proche parmi
 *  les couleurs sombres de la palette ; sinon la couleur est gardée. */
internal fun fondAvatar(couleur: Color): Color =
    if (!P.ega) couleur else listOf(
        0x0000AAL, 0x00AA00L, 0x00AAAAL, 0xAA0000L, 0xAA00AAL, 0xAA5500L, 0x555555L
    ).minBy {
        // Each entry is read as 0xRRGGBB and scaled to 0..1 to compare with Color's float
        // channels. The distance is squared RGB distance, and on a tie minBy keeps the earlier
        // entry. For pure red (1, 0, 0), 0xAA0000 scores (1 − 0.667)² ≈ 0.111. The list is never
        // empty, so minBy cannot throw.
        val dr = ((it shr 16) and 0xFF) / 255f - couleur.red
        val dg = ((it shr 8) and 0xFF) / 255f - couleur.green
        val db = (it and 0xFF) / 255f - couleur.blue
        dr * dr + dg * dg + db * db
    }.let { c(it) }

/** Barres système calées sur la luminance du fond : icônes sombres
 *  sur fond clair, claires sur fond sombre. */
@Composable
private fun BarresSysteme() {
    // When the context isn't a ComponentActivity, the function returns before registering the
    // effect, so the bars are left as they are.
    val activity = LocalContext.current as? ComponentActivity ?: return
    val clair = P.clair
    // Keyed on clair, so the bar style is reapplied only when light and dark swap. Dispose
    // restores nothing.
    DisposableEffect(clair) {
        val style = if (clair)
            SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
        else SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
        activity.enableEdgeToEdge(style, style)
        // Pas de voile imposé derrière la barre de navigation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            activity.window.isNavigationBarContrastEnforced = false
        onDispose { }
    }
}

/**
 * Lazy, so the IBM typography is only built the first time EGA is used.
 */
private val TYPO_EGA: Typography by lazy {
    val base = Typography()
    // seule la police change : la grille VGA
    fun ibm(style: TextStyle) = style.copy(fontFamily = POLICE_IBM)
    Typography(
        ibm(base.displayLarge), ibm(base.displayMedium), ibm(base.displaySmall),
        ibm(base.headlineLarge), ibm(base.headlineMedium), ibm(base.headlineSmall),
        ibm(base.titleLarge), ibm(base.titleMedium), ibm(base.titleSmall),
        ibm(base.bodyLarge), ibm(base.bodyMedium), ibm(base.bodySmall),
        ibm(base.labelLarge), ibm(base.labelMedium), ibm(base.labelSmall)
    )
}

private val TYPO = Typography()
private val CARRE = RoundedCornerShape(0.dp)
/**
 * These square shapes are used whenever P.carre is set, not only in EGA.
 */
private val FORMES_EGA = Shapes(CARRE, CARRE, CARRE, CARRE, CARRE)
private val FORMES = Shapes()

@Composable
fun DalrilioTheme(contenu: @Composable () -> Unit) {
    BarresSysteme()
    // In light themes every surfaceContainer level is P.menu, so Material menus and dialogs take
    // the menu colour. The dark scheme leaves Low and Lowest at Material defaults and gives
    // Highest the field colour.
    val scheme = if (P.clair) lightColorScheme(
        primary = P.accent, onPrimary = Color.White,
        secondary = P.expediteur,
        background = P.fond, onBackground = P.texteFort,
        surface = P.menu, onSurface = P.texteFort,
        surfaceVariant = P.champ, onSurfaceVariant = P.texte,
        error = P.danger,
        outline = P.textePale, outlineVariant = P.traitFin,
        surfaceContainer = P.menu, surfaceContainerHigh = P.menu,
        surfaceContainerHighest = P.menu, surfaceContainerLow = P.menu,
        surfaceContainerLowest = P.menu
    ) else darkColorScheme(
        primary = P.accent, onPrimary = if (P.ega) Color.Black else Color.White,
        secondary = P.expediteur,
        background = P.fond, onBackground = P.texteFort,
        surface = P.fond, onSurface = P.texteFort,
        surfaceVariant = P.surface, onSurfaceVariant = P.texte,
        error = P.danger,
        outline = if (P.ega) P.texte else P.traitFin, outlineVariant = P.traitFin,
        surfaceContainer = P.menu, surfaceContainerHigh = P.menu,
        surfaceContainerHighest = P.champ
    )
    MaterialTheme(
        colorScheme = scheme,
        shapes = if (P.carre) FORMES_EGA else FORMES,
        typography = if (P.ega) TYPO_EGA else TYPO,
        content = contenu
    )
}
