/*
 * Defines the colour moods a conversation can carry, the brushes and colours derived from them,
 * and the bottom sheet where the user picks a mood and a quick-send emoji. A Mood stores RRGGBB
 * tints as Long values. mix blends those tints toward white or black to get calmer bubble and
 * background tones. fondMood paints a tinted band with three radial spots, or only a calm gradient
 * when P.retro is on. FeuilleMood copies the conversation's saved choices from Marques into local
 * state, lets the preview, tile grid and emoji row edit that state, and writes it back only when
 * appliquer runs.
 */
package ca.dalrilio.android.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import ca.dalrilio.android.Langue
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.Marques
import ca.dalrilio.android.t

/**
 * Une humeur : nom bilingue et couleurs des bulles envoyées et reçues.
 */
class Mood(
    val id: String,
    val nomFr: String,
    val nomEn: String,
    val envoyeA: Long,   // bulle envoyée, dégradé haut-gauche
    val envoyeB: Long,   // bulle envoyée, dégradé bas-droite
    val texte: Long,     // texte d'une bulle envoyée
    val t1: Long,        // tonalité 1 (bulle reçue, haut)
    val t2: Long,        // tonalité 2 (bas)
    val t3: Long,        // tonalité 3
) {
    /** Le nom de l'humeur dans la langue d'affichage. */
    val nom: String get() = if (Langue.anglais) nomEn else nomFr

    /**
     * Diagonal gradient from envoyeA at the top-left to envoyeB at the bottom-right of whatever
     * area it fills; Offset.Infinite makes the end point follow the drawn bounds.
     */
    val envoye: Brush get() = Brush.linearGradient(listOf(couleur(envoyeA), couleur(envoyeB)), Offset.Zero, Offset.Infinite)
    val texteEnvoye: Color get() = couleur(texte)
    /**
     * Same tint as the sent text at 70 % opacity, so the time reads as secondary on the bubble.
     */
    val heureEnvoyee: Color get() = couleur(texte).copy(alpha = 0.7f)

    // Les bulles reçues s'alignent sur la tonalité de l'humeur : plus claires
    // en clair, plus sombres en sombre, mais toujours dans la famille de la
    // teinte.
    fun recue(clair: Boolean): Color =
        if (clair) mix(t1, 0xFFFFFF, 0.86f).copy(alpha = 0.85f) else mix(t1, 0x1C1C1E, 0.80f)
    /**
     * Only the theme decides the received text colour; the mood has no effect on it.
     */
    fun texteRecu(clair: Boolean): Color = if (clair) P.texteFort else Color.White

    /**
     * Top colour of the vibrant background: t1 pushed 80 % toward white in light theme, or 84 %
     * toward black in dark. For amour (t1 0xFF3B5C) in light theme, green goes 59 + (255 − 59) ×
     * 0.80 ≈ 216.
     */
    fun haut(clair: Boolean): Color = mix(t1, if (clair) 0xFFFFFF else 0x000000, if (clair) 0.80f else 0.84f)
    /**
     * Bottom colour, built from t2 with slightly stronger blends (84 % and 88 %), so the lower
     * part sits a little further from the hue than the top.
     */
    fun bas(clair: Boolean): Color = mix(t2, if (clair) 0xFFFFFF else 0x000000, if (clair) 0.84f else 0.88f)
}

// Les moods proposés au sélecteur, teintes en RRGGBB
val MOODS = listOf(
    Mood("rose_bebe", "Rose bébé", "Baby pink", 0xFFB8D2, 0xF7A1C6, 0x4A1130, 0xFF9EC4,
        0xFFC4DC, 0xE9A8FF),
    Mood("amour", "Amour", "Love", 0xE11D48, 0xBE123C, 0xFFFFFF, 0xFF3B5C,
        0xFF7A8A, 0xB0174F),
    Mood("bleu_bebe", "Bleu bébé", "Baby blue", 0xAEDCFF, 0x8EC5FF, 0x0D2A4A, 0x8ECBFF,
        0xBDE3FF, 0xA9B6FF),
    Mood("vert_pomme", "Vert pomme", "Apple green", 0x9BE15D, 0x6FD14A, 0x123508, 0x9BE15D,
        0xC6F27A, 0x4FD18B),
    Mood("lavande", "Lavande", "Lavender", 0x7C5CF0, 0x6544DC, 0xFFFFFF, 0xB69CFF,
        0xD4C2FF, 0x8FA8FF),
    Mood("peche", "Pêche", "Peach", 0xFFBF98, 0xFFA07E, 0x4A1D08, 0xFFB38A,
        0xFFD3B0, 0xFF9AA2),
    Mood("menthe", "Menthe", "Mint", 0x0C8470, 0x0B7A76, 0xFFFFFF, 0x6EE7C5,
        0xA7F3D0, 0x5CCFE6),
    Mood("soleil", "Soleil", "Sunshine", 0xFFD84A, 0xFFB92E, 0x3D2A00, 0xFFD93D,
        0xFFE98A, 0xFFA94D),
    Mood("ocean", "Océan", "Ocean", 0x0A78B8, 0x0B5AA0, 0xFFFFFF, 0x1FB6FF,
        0x3AD1C6, 0x2A5BD7),
    Mood("aurore", "Aurore", "Aurora", 0x7C3AED, 0xC0267A, 0xFFFFFF, 0xA78BFA,
        0xF472B6, 0x60A5FA),
    Mood("nuit", "Nuit étoilée", "Starry night", 0x3346C8, 0x5233B8, 0xFFFFFF, 0x3949AB,
        0x5E35B1, 0x1E88E5),
    Mood("coucher", "Coucher de soleil", "Sunset", 0xCC3F0C, 0xBE2A5A, 0xFFFFFF, 0xFF8A3D,
        0xFF5E7E, 0x8B5CF6)
)

/**
 * Resolves a stored id to a Mood. A null id, an unknown id, or any id while P.ega is on gives
 * null, which callers treat as no mood.
 */
fun moodDe(id: String?): Mood? {
    if (P.ega) return null
    return MOODS.firstOrNull { it.id == id }
}

/**
 * Reads the mood saved in Marques for the conversation and passes it through moodDe, so the P.ega
 * rule applies here too.
 */
fun moodDeConv(conv: String): Mood? = moodDe(Marques.mood(conv))

// Mood fourni aux écrans qui l'affichent, aucun par défaut
val LocalMood: ProvidableCompositionLocal<Mood?> = staticCompositionLocalOf { null }

// Fond calme d'un mood : un dégradé vertical des deux premières teintes, mêlées au blanc
private fun Modifier.fondMoodDiscret(m: Mood, gauche: Dp): Modifier = this.drawBehind {
    // Share of white mixed into each tint: 76 % in live, 82 % otherwise. The bottom tint adds 7
    // points (83 % or 89 %), so the lower end is paler.
    val part = if (P.live) 0.76f else 0.82f
    // The band starts gauche from the left edge. Clamping keeps it inside the area, so a gauche
    // wider than the view gives a zero-width band instead of a negative size.
    val gaucheP = gauche.toPx().coerceIn(0f, size.width)
    val bande = Size(size.width - gaucheP, size.height)
    val g = Brush.verticalGradient(
        listOf(mix(m.t1, 0xFFFFFFL, part), mix(m.t2, 0xFFFFFFL, part + 0.07f))
    )
    // Only the band right of gaucheP is painted; the strip on the left keeps whatever lies under
    // this modifier.
    drawRect(brush = g, topLeft = Offset(gaucheP, 0f), size = bande)
}

// Mélange linéaire de deux teintes RRGGBB : t = 0 donne a, t = 1 donne b
fun mix(a: Long, b: Long, t: Float): Color {
    // Extracts one 8-bit channel: a shift of 16 gives red, 8 gives green, 0 gives blue.
    fun canal(c: Long, sh: Int) = ((c shr sh) and 0xFF).toFloat()
    // Linear interpolation per channel, scaled to 0–1. For mix(0xFF3B5C, 0xFFFFFF, 0.86f), red
    // stays 255 → 1.0 and green goes 59 + 196 × 0.86 ≈ 227.6 → 0.89.
    fun m(sh: Int) = (canal(a, sh) + (canal(b, sh) - canal(a, sh)) * t) / 255f
    // The result is always opaque; callers that want translucency apply copy(alpha) to it.
    return Color(m(16), m(8), m(0))
}

// Fond vibrant d'un mood : dégradé vertical des deux teintes, plus trois taches lumineuses
fun Modifier.fondMood(m: Mood, clair: Boolean, gauche: Dp = 0.dp): Modifier = if (P.retro) {
    // Retro theme: no clipping and no spots, only the calm gradient.
    fondMoodDiscret(m, gauche)
} else {
    // clipToBounds keeps the spot circles inside the composable, because their radius is three
    // quarters of the band width.
    this.clipToBounds().drawBehind {
        // Le fond commence à `gauche` du bord gauche
        val gaucheP = gauche.toPx().coerceIn(0f, size.width)
        val bande = Size(size.width - gaucheP, size.height)
        val coupe = Offset(gaucheP, 0f)
        // Base layer: a vertical gradient from haut to bas over the band, using the
        // theme-dependent blends defined on Mood.
        val base = Brush.verticalGradient(listOf(m.haut(clair), m.bas(clair)))
        drawRect(brush = base, topLeft = coupe, size = bande)
        // Example: a 1080 px wide area with gauche at 144 px gives a 936 px band and spots with a
        // 702 px radius.
        val rayonPx = bande.width * 0.75f
        // Each spot holds its tint, its peak opacity (higher in light theme) and its centre as
        // fractions of the band width and the full height.
        val taches = listOf(
            Tache(m.t1, if (clair) 0.62f else 0.55f, 0.15f, 0.2f),
            Tache(m.t2, if (clair) 0.55f else 0.45f, 0.85f, 0.55f),
            Tache(m.t3, if (clair) 0.50f else 0.42f, 0.35f, 0.92f)
        )
        for ((teinte, alpha, fx, fy) in taches) {
            val cy = size.height * fy
            // x is measured inside the band and then shifted by gaucheP, while y uses the full
            // height. With the numbers above, the first spot sits at x = 0.15 × 936 + 144 = 284.4
            // px and y = 0.2 × height.
            val centre = Offset(fx * bande.width + gaucheP, cy)
            // Each gradient starts at the spot's alpha in the centre, drops to 45 % of it at 55 %
            // of the radius and reaches transparent at the edge, so overlapping circles blend
            // without hard rims.
            drawCircle(
                brush = Brush.radialGradient(
                    0f to couleur(teinte).copy(alpha = alpha),
                    0.55f to couleur(teinte).copy(alpha = alpha * 0.45f),
                    1f to couleur(teinte).copy(alpha = 0f),
                    center = centre, radius = rayonPx
                ),
                radius = rayonPx, center = centre
            )
        }
    }
}

// Emojis proposés pour l'envoi d'un appui
val EMOJIS_RAPIDES = listOf(
    "👍", "\u2764\uFE0F", "😂", "😍", "🥰", "🔥", "🎉", "😘",
    "🤗", "👋", "🌹", "✨", "🙏", "😎", "💯", "😊"
)

/** La feuille de choix du mood et de l'emoji rapide d'une conversation. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeuilleMood(conv: String, nom: String, fermer: () -> Unit) {
    // Mood id currently saved for this conversation; null means none.
    val actuel = Marques.mood(conv)
    // Draft state: remember keeps the values first read from Marques for the life of the sheet, so
    // edits stay local until appliquer runs.
    var mood by remember { mutableStateOf(actuel) }
    var emoji by remember { mutableStateOf(Marques.emojiRapide(conv)) }
    // True while the full emoji picker is open above the sheet.
    var palette by remember { mutableStateOf(false) }
    // Read once per composition, so appliquer and the layout follow the same mode.
    val ega = P.ega
    // skipPartiallyExpanded opens the sheet straight to its full height.
    val etatFeuille = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Commits the draft. Under ega the mood is never written, while the quick emoji always is,
    // even when it is null. Then the sheet closes.
    fun appliquer() {
        if (!ega) Marques.choisirMood(conv, mood)
        Marques.choisirEmojiRapide(conv, emoji)
        fermer()
    }
    // Picker callbacks: dismissing only closes the picker; picking sets the draft emoji and closes
    // it, without saving anything yet.
    if (palette) {
        GrilleEmojis({ palette = false }, { e -> emoji = e; palette = false })
    }

    // Swiping the sheet away calls fermer directly, so choices that were not applied are dropped.
    ModalBottomSheet(onDismissRequest = fermer, sheetState = etatFeuille, containerColor = P.menu) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp).padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // En-tête : titre et nom de la conversation à gauche, bouton Appliquer à droite
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the title column take the space the Apply button leaves.
                Column(Modifier.weight(1f)) {
                    Text(
                        t(if (ega) "Emoji rapide" else "Mood"), color = P.texteFort,
                        fontSize = 22.sp, fontWeight = FontWeight.Bold
                    )
                    // Conversation name on one line, cut with an ellipsis; hidden when empty.
                    if (nom.isNotEmpty()) Text(nom, color = P.textePale, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // clickable sits before padding, so the whole padded pill responds to the tap.
                Box(
                    Modifier.boutonEnvoi().clickable { appliquer() }.padding(horizontal = 18.dp, vertical = 9.dp)
                ) {
                    Text(t("Appliquer"), color = P.surAccent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }

            // Aperçu qui suit les choix : une courte discussion sur le fond du mood
            val mMood = moodDe(mood)
            // Recomposes with every draft change, since both arguments come from the state above.
            Apercu(mMood, emoji)

            // Grille 3 colonnes : un carré à fond vibrant par mood, un « Par défaut » pour retirer le mood
            // En mode Égalité les moods ne sont pas proposés : l'emoji rapide se choisit plus bas.
            val tuiles: List<Mood?> = if (ega) emptyList() else listOf<Mood?>(null) + MOODS
            // Outside ega there are 13 tiles (the default tile plus 12 moods). chunked(3) gives
            // four full rows and a last row of one. Under ega the list is empty and no row is
            // drawn.
            tuiles.chunked(3).forEach { ligne ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Selection compares ids, so the default tile is selected when the draft mood
                    // is null. Tapping a tile that is already selected, the default one included,
                    // commits at once.
                    ligne.forEach { tuile ->
                        CarteMood(tuile, mood == tuile?.id, Modifier.weight(1f)) {
                            // Un second toucher sur le mood déjà choisi applique le choix
                            if (tuile?.id == mood) appliquer() else mood = tuile?.id
                        }
                    }
                    // Fills a short last row with weighted spacers so each tile keeps a third of
                    // the width; a last row of one tile gets two spacers.
                    repeat(3 - ligne.size) { Spacer(Modifier.weight(1f)) }
                }
            }

            // Emoji rapide : un bouton à droite de la zone d'écriture, appui = envoi du seul emoji
            RangeeEmojiRapide(emoji, { emoji = it }, { palette = true })
        }
    }
}

/** Rangée des emojis à envoyer d'un appui, plus un choix « aucun » et le bouton « Autre ». */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RangeeEmojiRapide(emoji: String?, choisir: (String?) -> Unit, autre: () -> Unit) {
    val liste = EMOJIS_RAPIDES
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(t("Emoji rapide"), color = P.texteFort, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(
            t("Un bouton à droite de la zone d'écriture l'envoie d'un appui quand le champ est vide."),
            color = P.textePale, fontSize = 13.sp
        )
        // An emoji chosen in the full picker that is not among the 16 quick ones is added at the
        // end, so it still shows as a selected chip.
        val elements = if (emoji != null && emoji !in liste) liste + emoji else liste
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The ∅ chip stands for no quick emoji and is selected when emoji is null.
            Pastille(selectionne = emoji == null, toucher = { choisir(null) }) { Text("∅", color = P.textePale) }
            elements.forEach { e ->
                Pastille(selectionne = emoji == e, toucher = { choisir(e) }) {
                    EmojiCentre(e, 24f)
                }
            }
            // Never shown as selected; it opens the full picker through autre.
            Pastille(selectionne = false, toucher = autre) {
                Icon(Icons.Filled.Add, null, Modifier.size(17.dp), tint = P.texteFort)
            }
        }
    }
}

@Composable
private fun Pastille(selectionne: Boolean, toucher: () -> Unit, contenu: @Composable () -> Unit) {
    // The border colour animates between accent and transparent. With P.sec it jumps at once
    // (snap) instead of springing.
    val traits by animateColorAsState(
        if (selectionne) P.accent else Color.Transparent,
        animationSpec = if (P.sec) snap()
            else spring(),
        label = "bord-emoji"
    )
    // The chip is 44 dp tall and at least 44 dp wide, and wider content stretches it. Clipping
    // comes first, so the selected background and the ripple follow the round shape.
    Box(
        Modifier.height(44.dp).widthIn(min = 44.dp).clip(formeRonde)
            .let { if (selectionne) it.background(P.surface) else it }
            .border(2.dp, traits, formeRonde)
            .clickable(onClick = toucher)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center
    ) { contenu() }
}

/** La ligne d'écriture de l'aperçu : bouton +, champ, puis emoji rapide ou bouton d'envoi */
@Composable
private fun MiniSaisie(emoji: String?) {
    // Static mock of the input row; nothing in it reacts to taps.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(36.dp).boutonTheme(18.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Filled.Add, null, Modifier.size(18.dp), tint = P.texteFort)
        }
        Spacer(Modifier.width(6.dp))
        Box(
            Modifier.weight(1f).height(36.dp).carte(18.dp).padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart
        ) { Text("Message", color = P.textePale, fontSize = 14.sp) }
        Spacer(Modifier.width(6.dp))
        // With a quick emoji set, the emoji takes the place of the send button; without one, the
        // send icon shows.
        if (emoji != null) {
            // Retro reuses the themed button; other themes draw a card edged with the accent.
            val boite = if (P.retro) {
                Modifier.size(36.dp).boutonTheme(18.dp)
            } else {
                Modifier.size(36.dp).carte(18.dp, bord = P.accent)
            }
            Box(boite, contentAlignment = Alignment.Center) { EmojiCentre(emoji, 19f) }
        } else {
            Box(Modifier.size(36.dp).boutonEnvoi(), contentAlignment = Alignment.Center) {
                Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(17.dp), tint = P.surAccent)
            }
        }
    }
}

/**
 * L'aperçu : une courte discussion sur le fond du mood, suivie de la ligne d'écriture avec l'emoji rapide.
 */
@Composable
private fun Apercu(mood: Mood?, emoji: String?) {
    // Read once, so the background, the border and the bubbles all agree on the theme.
    val clair = P.clair
    val forme = forme(22.dp)
    // Mode Égalité : rien de vibrant, seule la ligne d'écriture est montrée dans un cadre
    if (P.ega) {
        // ega path: only the writing row inside a thin outline; the return skips the conversation
        // preview.
        Box(
            Modifier.fillMaxWidth().border(1.dp, P.traitFin, forme).padding(12.dp),
            contentAlignment = Alignment.TopStart
        ) { MiniSaisie(emoji) }
        return
    }
    // Fixed 246 dp height. The mood background is applied after clip, so the spots stay inside the
    // rounded corners. Without a mood it falls back to P.fond in light non-retro themes and P.fil
    // otherwise.
    Box(
        Modifier.fillMaxWidth().height(246.dp).clip(forme)
            .let { if (mood != null) it.fondMood(mood, clair) else it.background(if (clair && !P.retro) P.fond else P.fil) }
            .let {
                // Bord selon le thème : relief sous sirène, bord de carte en live, sinon un trait fin
                when {
                    // when takes the first match, so sirene wins over live when both flags are
                    // set.
                    P.sirene -> it.relief(true)
                    P.live -> it.border(1.dp, P.bordCarte, forme)
                    else -> it.border(1.dp, if (clair) Color.White.copy(alpha = 0.7f) else P.traitFin, forme)
                }
            }
            .padding(14.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Retro shows the exchange as lines instead of bubbles.
        if (P.retro) {
            // Thème rétro : l'échange en lignes, sans bulles
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                LigneExemple("Camille", false, t("Tu viens au chalet vendredi ?"), 15.sp, "19:24")
                LigneExemple(null, true, t("Oui ! J'apporte les guimauves 🔥"), 15.sp, "19:25")
                LigneExemple("Camille", false, t("Parfait, on t'attend !"), 15.sp, "19:26")
                // The weighted spacer takes the leftover height, so the writing row is pushed
                // below the lines.
                Spacer(Modifier.weight(1f))
                MiniSaisie(emoji = emoji)
            }
        } else Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            BulleExemple(t("Tu viens au chalet vendredi ?"), false, mood, 15.sp)
            BulleExemple(t("Oui ! J'apporte les guimauves 🔥"), true, mood, 15.sp)
            BulleExemple(t("Parfait, on t'attend !"), false, mood, 15.sp)
            Spacer(Modifier.height(4.dp))
            MiniSaisie(emoji)
        }
    }
}

/** Une bulle d'exemple : aux couleurs du mood, ou aux couleurs du thème si aucun mood n'est choisi. */
@Composable
private fun BulleExemple(texte: String, moi: Boolean, mood: Mood?, taille: TextUnit, petite: Boolean = false) {
    val clair = P.clair
    // A miniature in retro is replaced entirely by a line sketch.
    if (P.retro && petite) {
        LigneMiniature(moi)
        return
    }
    // Corner radius cc and tail corner queue shrink for miniatures (7 and 2 dp against 18 and 4
    // dp). The tail corner is passed in a different position for sent and received bubbles.
    val cc = if (petite) 7.dp else 18.dp
    val queue = if (petite) 2.dp else 4.dp
    val forme = if (moi) formeBulle(cc, cc, queue, cc) else formeBulle(cc, cc, cc, queue)
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (moi) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Width is capped at 240 dp, or at 60 dp for miniatures.
        Box(
            Modifier.widthIn(max = if (petite) 60.dp else 240.dp).clip(forme)
                .let {
                    // Sent bubble: the mood gradient, or the theme gradient P.degrade without a
                    // mood.
                    if (moi) if (mood != null) it.background(mood.envoye) else it.background(P.degrade)
                    else {
                        // Received bubble: mood.recue, or P.surface without a mood.
                        val b = if (mood != null) it.background(mood.recue(clair)) else it.background(P.surface)
                        // En thème clair, les bulles reçues prennent le bord du thème s'il est visible
                        if (clair && P.bordBulle.alpha > 0f) b.border(1.dp, P.bordBulle, forme) else b
                    }
                }
                .padding(horizontal = if (petite) 0.dp else 12.dp, vertical = if (petite) 0.dp else 7.dp)
                .then(if (petite) Modifier.width(if (moi) 34.dp else 42.dp).height(11.dp) else Modifier)
        ) {
            // Miniatures draw no text, so their fixed 34 or 42 by 11 dp size gives a blank bar,
            // with the sent one shorter. Without a mood, text falls back to P.surAccent when sent
            // and P.texteFort when received.
            if (!petite) Text(
                texte, fontSize = taille,
                color = if (moi) mood?.texteEnvoye ?: P.surAccent else mood?.texteRecu(clair) ?: P.texteFort
            )
        }
    }
}

/** Une vignette du sélecteur : le mood vu comme un morceau du fil, avec deux bulles miniatures. */
@Composable
private fun CarteMood(mood: Mood?, choisi: Boolean, modifier: Modifier, toucher: () -> Unit) {
    val clair = P.clair
    val forme = forme(18.dp)
    // Same animated ring as Pastille, driven by choisi.
    val traits by animateColorAsState(
        if (choisi) P.accent else Color.Transparent,
        animationSpec = if (P.sec) snap()
            else spring(),
        label = "bord-mood"
    )
    // Clip comes before clickable, so the ripple stays within the 20 dp corners.
    Column(
        modifier.clip(forme(20.dp)).clickable(onClick = toucher).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // aspectRatio 0.82 makes the thumbnail taller than wide: 100 dp of width gives about 122
        // dp of height. The 14 dp clip comes after 4 dp of padding, so the ring sits 4 dp outside
        // the clipped preview.
        Box(
            Modifier.fillMaxWidth().aspectRatio(0.82f)
                // Le liseré entoure la vignette entière (sans débordement : un modifier externe serait rogné par le clip)
                .border(2.5.dp, traits, forme)
                .padding(4.dp)
                .clip(forme(14.dp))
                .let { if (mood != null) it.fondMood(mood, clair) else it.background(if (clair && !P.retro) P.fond else P.fil) }
                .let { if (mood != null && !P.retro) it else it.border(1.dp, P.traitFin, forme(14.dp)) }
                .padding(horizontal = 8.dp, vertical = 10.dp)
        ) {
            // Two miniature bubbles anchored at the bottom, like the end of a thread.
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                BulleExemple("", false, mood, 1.sp, petite = true)
                BulleExemple("", true, mood, 1.sp, petite = true)
            }
            // Check badge in the top-right corner, only on the selected tile.
            if (choisi) {
                Box(
                    Modifier.align(Alignment.TopEnd).size(20.dp).clip(CircleShape).background(P.accent),
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Filled.Check, null, Modifier.size(13.dp), tint = Color.White) }
            }
        }
        // The null tile shows the translated « Par défaut » label; moods show their name in the
        // display language.
        Text(
            mood?.nom ?: t("Par défaut"),
            color = if (choisi) P.texteFort else P.texte,
            fontSize = 12.5.sp, fontWeight = if (choisi) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.dp, bottom = 2.dp)
        )
    }
}
