/*
 * Draws the animated "typing" indicator in two forms: a chat bubble with three bouncing dots and
 * an optional initials badge, and a compact inline label followed by three fading dots. Both forms
 * get each dot's motion from sautPoint, which returns 0 to 1 for dot i. When P.ega or P.retro is
 * set, the dots and the bubble use square shapes instead of rounded ones.
 */
package ca.dalrilio.android.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.Ecrit
import ca.dalrilio.android.t
import kotlin.math.sin

// Indicateur « écrit… » : trois points qui sautent en cascade
// à l'intérieur d'une bulle.

@Composable
private fun sautPoint(i: Int): Float {
    // Each dot creates its own transition, so the cascade comes only from the phase offset below,
    // not from different start times.
    val trans = rememberInfiniteTransition("ecrit")
    val t by trans.animateFloat(
        0f, 1f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
        label = "ecrit-$i",
    )
    // Each dot lags the previous one by 0.16 of the 1200 ms cycle. The second % 1 after adding 1
    // keeps the phase in [0,1) even though Kotlin's % can return a negative value. For example,
    // t=0.1 and i=2 gives -0.22, which becomes 0.78.
    val phase = ((t - i * 0.16f) % 1f + 1f) % 1f
    // The dot bounces during the first 40% of its phase and rests for the rest. Phase 0.2 gives
    // sin(π/2)=1, the peak.
    return if (phase < 0.4f) sin(phase / 0.4f * Math.PI).toFloat() else 0f
}

@Composable
fun BulleEcrit(e: Ecrit, groupe: Boolean) {
    // The bubble colour falls back to P.surface when no mood is provided.
    val bulle = LocalMood.current?.recue(P.clair) ?: P.surface
    val retro = P.ega || P.retro
    // Three corners are 18 dp and one is 4 dp.
    val forme = if (retro) RectangleShape else formeBulle(18.dp, 18.dp, 18.dp, 4.dp)
    Row(Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 2.dp), verticalAlignment = Alignment.Bottom) {
        // Initials take the first letter or digit of each whitespace-separated word, keeping at
        // most two. For example, "marie claire" gives "MC". Words with no letter or digit are
        // skipped, so the badge can be empty.
        if (groupe && e.nom.isNotEmpty()) {
            // pastille d'initiales
            val ini = e.nom.split(Regex("\\s+")).mapNotNull { w -> w.firstOrNull { it.isLetterOrDigit() } }
                .take(2).joinToString("").uppercase()
            Box(
                Modifier
                    .size(24.dp)
                    .clip(formeRonde)
                    .background(P.avatarDefaut),
                contentAlignment = Alignment.Center,
            ) {
                Text(ini, color = androidx.compose.ui.graphics.Color.White, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.width(6.dp))
        }
        Row(
            Modifier
                .clip(forme)
                .background(bulle)
                .then(if (P.bordBulle.alpha > 0f) Modifier.border(1.dp, P.bordBulle, forme) else Modifier)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            for (i in 0 until 3) {
                val s = sautPoint(i)
                // At the peak (s=1) a dot rises 5 dp and is fully opaque. At rest it sits in place
                // at 45% alpha.
                Box(
                    Modifier
                        .offset(y = (-5f * s).dp)
                        .size(7.dp)
                        .alpha(0.45f + 0.55f * s)
                        .clip(if (retro) RectangleShape else formeRonde)
                        .background(P.textePale),
                )
            }
        }
    }
}

/** Aperçu « écrit » suivi de trois points animés. */
@Composable
fun ApercuEcrit(taille: TextUnit, couleur: Color, modifier: Modifier = Modifier) {
    val retro = P.ega || P.retro
    Row(modifier, verticalAlignment = Alignment.Bottom) {
        Text(t("écrit"), color = couleur, fontSize = taille, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Spacer(Modifier.width(4.dp))
        for (i in 0 until 3) {
            val s = sautPoint(i)
            // Bottom padding is 30% of the font size, so 14 sp gives 4.2 dp. This lifts the
            // bottom-aligned dots off the row's bottom edge. The dots only fade, from 35% to full
            // alpha, and do not move.
            Box(
                Modifier
                    .padding(bottom = (taille.value * 0.30f).dp)
                    .size(3.dp)
                    .alpha(0.35f + 0.65f * s)
                    .clip(if (retro) RectangleShape else formeRonde)
                    .background(couleur),
            )
            Spacer(Modifier.width(2.dp))
        }
        Spacer(Modifier.height(0.dp))
    }
}
