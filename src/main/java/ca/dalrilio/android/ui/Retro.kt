/*
 * Builds the themed look of the interface: gradient brushes, drawing modifiers, the top bar, the
 * new-message button, the status badge and sample chat lines. Most functions test P.live first and
 * P.sirene second, so live wins if both are set, and otherwise fall back to a default look. The
 * relief and trait modifiers paint edges over already drawn content, and the background modifiers
 * chain them after their fills. BarreHaut and PastilleEtat check P.retro first and use a plain
 * Material rendering when it is false. The chat-line helpers share couleurTexteLigne and
 * retraitLigne so that sample and miniature lines match.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.dalrilio.android.Depot
import ca.dalrilio.android.Etat
import ca.dalrilio.android.Service
import ca.dalrilio.android.t

/** Dégradé bleu brillant (bouton d'envoi en thème live). */
val BRILLANT_LIVE: Brush = Brush.verticalGradient(
    0.00f to couleur(0x9FD0FF),
    0.48f to couleur(0x4A96EC),
    0.52f to couleur(0x2F7EE0),
    1.00f to couleur(0x5AA6F2),
)

/**
 * Two stops both at 0.5f make a hard break between the upper and lower halves instead of a blend,
 * giving a two-tone band.
 */
private val BARRE_LIVE: Brush = Brush.verticalGradient(
    0.0f to couleur(0x7DB6F2),
    0.5f to couleur(0x3A86E0),
    0.5f to couleur(0x2A6FCF),
    1.0f to couleur(0x4D97EA),
)

private val BARRE_SIRENE: Brush = Brush.horizontalGradient(
    listOf(couleur(0x0D5C1F), couleur(0x3AA64A)),
)

private val VERT_LIVE: Brush = Brush.verticalGradient(
    listOf(couleur(0xB7F08F), couleur(0x4BB52A)),
)

private val PILULE_LIVE: Brush = Brush.verticalGradient(
    listOf(Color.White, couleur(0xD6E7FB)),
)

/** Silhouette (épaules) dessinée dans une grille 24 × 24. */
private val CHEMIN_CORPS: Path = PathParser()
    .parsePathString("M3.5 21c0-4.6 3.8-7.3 8.5-7.3s8.5 2.7 8.5 7.3z")
    .toPath()

/** Goutte dessinée dans une grille 24 × 24. */
private val CHEMIN_GOUTTE: Path = PathParser()
    .parsePathString("M12 3c3 3 5 6 5 9a5 5 0 0 1-10 0c0-3 2-6 5-9z")
    .toPath()

/**
 * Bordure en relief : claire en haut à gauche, sombre en bas à droite.
 * « enfoncé » inverse les tons.
 */
fun Modifier.relief(
    enfonce: Boolean,
    epaisseur: Dp = 2.dp,
    clair: Color = Color.White,
    sombre: Color = couleur(if (enfonce) 0x808080 else 0x404040),
): Modifier = drawWithContent {
    // The content is drawn first so that the edges land on top of it, covering its outer t pixels
    // on every side.
    drawContent()
    val t = epaisseur.toPx()
    // With enfonce false, the top and left edges are light and the bottom and right edges are
    // dark; true swaps them. The default dark tone itself also depends on enfonce (0x808080 when
    // pressed, 0x404040 otherwise).
    val (hautGauche, basDroite) =
        if (enfonce) sombre to clair else clair to sombre
    drawRect(hautGauche, Offset.Zero, Size(size.width, t))  // bord haut
    drawRect(hautGauche, Offset.Zero, Size(t, size.height)) // bord gauche
    // The bottom and right strips are drawn last and span the full width and height, so the dark
    // tone wins at the bottom-left and top-right corners.
    drawRect(basDroite, Offset(0f, size.height - t), Size(size.width, t)) // bord bas
    drawRect(basDroite, Offset(size.width - t, 0f), Size(t, size.height)) // bord droit
}

/** Ligne séparatrice d'un seul côté. */
private fun Modifier.trait(couleur: Color, cote: Char, decalage: Dp = 0.dp): Modifier =
    drawWithContent {
        drawContent()
        // The line is 1dp thick, and decalage moves it inward from its side. 'h' is the top, 'b'
        // is the bottom, and any other character, such as the 'd' used by fondRail, falls to the
        // right edge.
        val e = 1.dp.toPx()
        val d = decalage.toPx()
        when (cote) {
            'h' -> drawRect(couleur, Offset(0f, d), Size(size.width, e))
            'b' -> drawRect(couleur, Offset(0f, size.height - e - d), Size(size.width, e))
            else -> drawRect(couleur, Offset(size.width - e - d, 0f), Size(e, size.height))
        }
    }

// ---------------------------------------------------------------------------
// Fonds
// ---------------------------------------------------------------------------

private fun Modifier.fondBarreTitre(): Modifier = when {
    // The trait is chained after the background, so the dividing line is painted over the
    // gradient.
    P.live -> background(BARRE_LIVE)
        .trait(couleur(0x2A63B4), 'b')

    P.sirene -> background(BARRE_SIRENE)

    else -> this
}

/**
 * Unlike fondBarreTitre and fondRail, the default branch still paints a background (P.liste)
 * instead of returning the modifier unchanged.
 */
fun Modifier.fondPanneauBas(): Modifier = when {
    P.live -> background(Brush.verticalGradient(listOf(couleur(0xE6F1FD), couleur(0xD4E6FA))))
        .trait(couleur(0x94BBE8), 'h')

    // Two top lines, gray at the edge and white 1dp below it, form a grooved double divider.
    P.sirene -> background(couleur(0xD4D0C8))
        .trait(couleur(0x808080), 'h')
        .trait(Color.White, 'h', 1.dp)

    else -> background(P.liste)
}

/**
 * The 'd' side has no case of its own in trait and is drawn by its fallback branch on the right
 * edge.
 */
fun Modifier.fondRail(): Modifier = when {
    P.live -> background(Brush.verticalGradient(listOf(couleur(0xD6E8FB), couleur(0xB9D6F6))))
        .trait(couleur(0x94BBE8), 'd')

    P.sirene -> background(couleur(0xD4D0C8))
        .trait(couleur(0x808080), 'd')

    else -> this
}

/**
 * r is the corner radius; the sirene branch ignores it and draws a square, raised button.
 */
fun Modifier.boutonTheme(r: Dp): Modifier = when {
    P.live -> {
        val forme = RoundedCornerShape(r)
        // Clip, fill and border use the same shape, so the border follows the rounded corners and
        // the fill does not spill past them.
        clip(forme).background(PILULE_LIVE).border(1.dp, couleur(0x7AA6DC), forme)
    }

    P.sirene -> background(couleur(0xD4D0C8)).relief(false)

    else -> carte(r)
}

fun Modifier.boutonEnvoi(): Modifier = when {
    // Clipping before the background confines the gradient to the circle.
    P.live -> clip(CircleShape)
        .background(BRILLANT_LIVE)
        .border(1.dp, couleur(0x2F6FC4), CircleShape)

    // The sirene variant is square and uses green tones for its raised edges in place of the
    // relief defaults.
    P.sirene -> background(couleur(0x2E9A3F))
        .relief(false, clair = couleur(0x8FE39A), sombre = couleur(0x0B4A15))

    else -> clip(formeRonde).background(P.degrade)
}

/**
 * The default theme returns null, meaning no border; P.ega is checked before live and sirene.
 */
val bordMenu: BorderStroke?
    get() = when {
        P.ega -> BorderStroke(1.dp, P.bordBulle)
        P.live -> BorderStroke(1.dp, couleur(0x7AA6DC))
        P.sirene -> BorderStroke(1.dp, couleur(0x808080))
        else -> null
    }

fun Modifier.cadreAvatar(taille: Dp): Modifier = when {
    P.live -> {
        val forme = RoundedCornerShape(taille * 0.16f)
        // Sizes scale with taille: at 48dp the outer corner is 7.68dp, the frame is 2.64dp and the
        // inner corner is 5.28dp. At 24dp the frame would be 1.32dp and is raised to 2dp.
        val bord = (taille * 0.055f).coerceAtLeast(2.dp)
        // The shadow comes before the clip so it is not cut off. The padding leaves a green frame,
        // and later content is clipped to the smaller inner shape.
        size(taille)
            .shadow(2.dp, forme, ambientColor = couleur(0x1E5A14), spotColor = couleur(0x1E5A14))
            .clip(forme)
            .background(VERT_LIVE)
            .padding(bord)
            .clip(RoundedCornerShape(taille * 0.11f))
    }

    // A sunken relief with 2dp edges from 40dp up and 1dp edges below that.
    P.sirene -> size(taille).relief(true, if (taille >= 40.dp) 2.dp else 1.dp)

    else -> size(taille).clip(formeRonde)
}

// ---------------------------------------------------------------------------
// Bandeau
// ---------------------------------------------------------------------------

/**
 * Barre du haut ; en thème rétro, fond et titre stylisés.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarreHaut(
    title: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    colors: TopAppBarColors = barreCouleurs(),
) {
    // The non-retro path passes the caller's modifier and colors straight to TopAppBar.
    if (!P.retro) {
        TopAppBar(title, modifier, navigationIcon, actions, colors = colors)
        return
    }

    // In retro mode the caller's modifier goes on the outer column and the caller's colors are
    // ignored. The bar gets a transparent container so that fondBarreTitre shows through.
    Column(modifier.background(P.bandeau)) {
        // The spacer makes the bandeau reach under the status bar. The TopAppBar then receives
        // only horizontal insets so it does not add the top inset a second time.
        Spacer(Modifier.fillMaxWidth().windowInsetsTopHeight(WindowInsets.statusBars))
        val base = MaterialTheme.typography
        val typo =
            if (P.live) {
                base.titleLarge.copy(
                    // Ombre portée sous le titre.
                    shadow = Shadow(
                        couleur(0x001E50).copy(alpha = 0.5f),
                        Offset(0f, 2f),
                        blurRadius = 2f,
                    ),
                )
            } else base.titleLarge
        // Only titleLarge is replaced, inside a local theme that wraps just this bar, so the title
        // shadow does not leak elsewhere.
        MaterialTheme(typography = base.copy(titleLarge = typo)) {
            TopAppBar(
                title, Modifier.fondBarreTitre(), navigationIcon, actions,
                windowInsets = TopAppBarDefaults.windowInsets.only(WindowInsetsSides.Horizontal),
                colors = barreCouleurs(Color.Transparent),
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Bouton « nouveau message »
// ---------------------------------------------------------------------------

@Composable
fun BoutonNouveauRetro(onClick: () -> Unit) {
    // The live button is 56dp and has its shadow set before boutonEnvoi clips it; other themes use
    // 52dp with no shadow. clickable is applied last, so the whole sized box is the touch target.
    Box(
        (
            if (P.live) {
                Modifier
                    .size(56.dp)
                    .shadow(6.dp, CircleShape,
                        ambientColor = couleur(0x0A285A), spotColor = couleur(0x0A285A))
                    .boutonEnvoi()
            } else {
                Modifier
                    .size(52.dp)
                    .boutonEnvoi()
            }
            ).clickable(onClickLabel = t("Nouveau message"), onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Filled.Add, contentDescription = t("Nouveau message"),
            Modifier.size(28.dp), tint = Color.White,
        )
    }
}

// ---------------------------------------------------------------------------
// Pastille d'état
// ---------------------------------------------------------------------------

private fun niveau(e: Etat): Niveau = when (e) {
    // Only the listed states get green, red or gray; every other state value falls to orange.
    Etat.PRET -> Niveau.VERT
    Etat.TELEPHONE_HORS_LIGNE, Etat.NON_ASSOCIE -> Niveau.ROUGE
    Etat.ARRETE -> Niveau.GRIS
    else -> Niveau.ORANGE
}

/**
 * These sizes match what PastilleEtat draws: a 14dp canvas in retro and an 8dp dot otherwise.
 */
val taillePastilleEtat: Dp
    get() = if (P.retro) 14.dp else 8.dp

/** Pastille d'état : point coloré, ou silhouette (live) / goutte dessinée en thème rétro. */
@Composable
fun PastilleEtat(etat: Etat, modifier: Modifier = Modifier) {
    if (!P.retro) {
        Box(
            modifier.size(8.dp).clip(formeRonde).background(couleurEtat(etat)),
        )
        return
    }
    val n = niveau(etat)
    // The flag is read once here, so the draw lambda uses the value captured at composition.
    val live = P.live
    Canvas(modifier.size(14.dp)) {
        // Scales the 24 × 24 path grid to the canvas from its top-left corner. For example, a 14dp
        // canvas at density 3 is 42px, giving a scale of 1.75. The 1.4 stroke is in grid units, so
        // it comes out at about 2.45px.
        withTransform({ scale(size.width / 24f, size.height / 24f, pivot = Offset.Zero) }) {
            val filet = Stroke(1.4f)
            // Each shape is filled first and then outlined. The head circle (radius 4.5 at 12,8)
            // sits above the shoulder path.
            if (live) {
                drawPath(CHEMIN_CORPS, couleur(n.corps))
                drawPath(CHEMIN_CORPS, couleur(n.trait), style = filet)
                drawCircle(couleur(n.tete), 4.5f, Offset(12f, 8f))
                drawCircle(couleur(n.trait), 4.5f, Offset(12f, 8f), style = filet)
            } else {
                drawPath(CHEMIN_GOUTTE, couleur(n.goutte))
                drawPath(CHEMIN_GOUTTE, couleur(n.bordGoutte), style = filet)
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Discussion
// ---------------------------------------------------------------------------

/** Retrait du texte sous un en-tête : plus large en thème live. */
val retraitLigne: Dp get() = if (P.live) 14.dp else 10.dp

/**
 * Mon nom enregistré pour ce service, ou null s'il ne ressemble pas à un nom
 * (vide, contenant « @ », ou moins de deux lettres).
 */
fun monNom(service: Service): String? =
    Depot.noms[service]?.trim()
        ?.takeIf { it.isNotEmpty() && '@' !in it && it.count(Char::isLetter) >= 2 }

/** Couleur du texte d'une ligne de discussion. */
fun couleurTexteLigne(moi: Boolean): Color = when {
    // Only live distinguishes own lines (darker blue) from others; every other theme uses black
    // for both.
    P.live && moi -> couleur(0x0B3C8A)
    P.live -> couleur(0x1D2F4A)
    else -> couleur(0x000000)
}

/**
 * En-tête d'un message : « Nom dit (heure) : » en thème live,
 * sinon nom en gras coloré suivi de l'heure.
 */
@Composable
fun EnteteLigne(qui: String?, moi: Boolean, quand: String, taille: TextUnit = 12.sp) {
    if (P.live) {
        // Takes the first non-empty whitespace-separated word, so "  ab cd" gives "ab". A null or
        // blank qui gives null, and the label then reads "Moi (...)"; moi itself is not consulted
        // in this branch.
        val nom = qui?.split(Regex("\\s+"))?.firstOrNull { it.isNotEmpty() }
        val etiquette = if (nom != null)
            // The translated pattern receives the name first and the time second.
            t("%s dit (%s) :").format(nom, quand)
        else
            t("Moi (%s) :").format(quand)
        Text(text = etiquette, color = couleur(0x5D7088), fontSize = taille)
        return
    }
    // The name is bold, blue for me and red otherwise, with t("Moi") used when qui is null. The
    // time follows in gray parentheses.
    val texte = buildAnnotatedString {
        withStyle(
            SpanStyle(
                color = couleur(if (moi) 0x1838C0 else 0xC01818),
                fontWeight = FontWeight.Bold,
            ),
        ) { append(qui ?: t("Moi")) }
        withStyle(SpanStyle(color = couleur(0x6A6A6A))) { append(" ($quand)") }
    }
    // The text is enlarged by 1.15, so the default 12sp becomes 13.8sp.
    Text(text = texte, fontSize = taille * 1.15f)
}

/**
 * Exemple de ligne de discussion : en-tête puis texte en retrait.
 */
@Composable
fun LigneExemple(
    qui: String?,
    moi: Boolean,
    texte: String,
    taille: TextUnit,
    quand: String = "19:24",
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The header keeps its own default size rather than taille; only the body text uses
        // taille.
        EnteteLigne(qui, moi, quand)
        Text(
            texte,
            Modifier.padding(start = retraitLigne),
            color = couleurTexteLigne(moi),
            fontSize = taille,
        )
    }
}

/** Ligne de discussion en miniature : deux barres colorées. */
@Composable
fun LigneMiniature(moi: Boolean) {
    // Live uses one gray for both sides; the other themes reuse the blue and red of the
    // EnteteLigne names.
    val trait = when {
        P.live -> couleur(0x8A9BB0)
        moi -> couleur(0x1838C0)
        else -> couleur(0xC01818)
    }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Own lines are shorter (18/30dp against 24/40dp). The second bar is indented 4dp and
        // drawn at 70% opacity to suggest the body text.
        Box(Modifier.size(width = if (moi) 18.dp else 24.dp, height = 3.dp).background(trait))
        Box(
            Modifier
                .padding(start = 4.dp)
                .size(width = if (moi) 30.dp else 40.dp, height = 4.dp)
                .background(SolidColor(couleurTexteLigne(moi)), alpha = 0.7f),
        )
    }
}
