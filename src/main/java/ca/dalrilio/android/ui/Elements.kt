/*
 * Shared building blocks for the screens: a card group, a choice row, an accent button, a service
 * logo, a count badge, a language selector and an emoji grid dialog. Colours come from P, and
 * shapes come from helpers such as formePilule and carte. SelecteurLangue reads Langue.choix to
 * mark the active chip and writes it back through Langue.choisir. GrilleEmojis draws each entry of
 * EMOJIS_GRILLE with EmojiCentre and hands the touched emoji to its caller.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import ca.dalrilio.android.Langue
import ca.dalrilio.android.Service
import ca.dalrilio.android.t

/**
 * Petits éléments partagés par les écrans : groupe en carte, rangée de choix, bouton d'accent,
 * logo de service, pastille de nombre, choix de la langue, grille d'emojis.
 */

/** Une carte pleine largeur qui empile ses rangées (séparées par l'appelant). */
@Composable
fun Groupe(modifier: Modifier = Modifier, contenu: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first in the chain and the card styling is added after it. The
    // lambda becomes the Column's content unchanged, so this adds no dividers between rows.
    Column(modifier.fillMaxWidth().carte(16.dp), content = contenu)
}

/**
 * Rangée de choix : icône, titre, détail ; [choisi] met une coche, [badge] une étiquette
 * d'accent après le titre, [chevron] une flèche à droite.
 */
@Composable
fun ChoixRangee(
    icone: ImageVector,
    titre: String,
    detail: String?,
    choisi: Boolean = false,
    chevron: Boolean = false,
    badge: String? = null,
    onClic: () -> Unit,
) {
    // The row is made clickable before the padding is applied, so the padded area also counts as
    // part of the touch target.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClic).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icone, null, Modifier.size(22.dp), tint = P.accent)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all the remaining width, which keeps the check mark and
        // the chevron pinned to the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(titre, color = P.texteFort, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                if (badge != null) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        badge, color = P.surAccent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clip(formePilule).background(P.degrade).padding(horizontal = 8.dp, vertical = 2.dp),
                    )
                }
            }
            // The detail line is skipped for both null and empty, so a blank detail leaves no
            // empty line and no spacedBy gap under the title.
            if (!detail.isNullOrEmpty()) Text(detail, color = P.textePale, fontSize = 13.sp)
        }
        // choisi and chevron are checked separately, so a row can show both icons: first the
        // check, then the chevron.
        if (choisi) Icon(Icons.Filled.Check, null, Modifier.padding(start = 8.dp), tint = P.accent)
        if (chevron) Icon(Icons.Filled.ChevronRight, null, Modifier.padding(start = 8.dp), tint = P.textePale)
    }
}

/** Bouton plein à la couleur d'accent. */
@Composable
fun BoutonAccent(texte: String, onClic: () -> Unit) {
    // The minimum height keeps a short label at 40dp or taller. The click is attached before the
    // padding, so the whole padded box responds.
    Box(
        Modifier.heightIn(min = 40.dp).boutonEnvoi().clickable(onClick = onClic)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(texte, color = P.surAccent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }
}

/** Logo d'un service, à la forme des logos. */
@Composable
fun LogoService(service: Service, taille: Dp, modifier: Modifier = Modifier) {
    // The service title doubles as the content description. The clip shape is built from the same
    // size as the image.
    Image(
        painterResource(iconeService(service)), service.titre,
        modifier.size(taille).clip(formeLogo(taille)),
    )
}

/** Pastille de nombre (non lus…) : texte blanc sur fond de danger. */
@Composable
fun Pastille(texte: String, modifier: Modifier = Modifier) {
    // Because both minimums are 18dp, a single digit gives a round badge and longer text widens it
    // into a pill. The 1.5dp border uses the background colour P.fond, so the badge stands apart
    // from whatever it overlaps.
    Box(
        modifier.heightIn(min = 18.dp).widthIn(min = 18.dp).clip(formePilule).background(P.danger)
            .border(1.5.dp, P.fond, formePilule).padding(horizontal = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        // With maxLines = 1, a long count widens the badge instead of wrapping onto a second line.
        Text(texte, color = androidx.compose.ui.graphics.Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** Choix de la langue de l'interface : automatique, français ou anglais. */
@Composable
fun SelecteurLangue(modifier: Modifier = Modifier) {
    // Only the "auto" label goes through t(). The two language names stay in their own language,
    // so each one can be read whatever the current interface language.
    val choix = listOf("auto" to t("Automatique"), "fr" to "Français", "en" to "English")
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        choix.forEach { (code, nom) ->
            val actif = Langue.choix == code
            Box(
                Modifier.clip(formePilule)
                    .let { if (actif) it.background(P.degrade) else it.border(1.dp, P.traitFin, formePilule) }
                    .clickable { Langue.choisir(code) }
                    .padding(horizontal = 14.dp, vertical = 7.dp),
            ) {
                Text(nom, color = if (actif) P.surAccent else P.texte, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Un emoji centré dans sa ligne, à la taille [taille] en sp. */
@Composable
fun EmojiCentre(emoji: String, taille: Float, modifier: Modifier = Modifier) {
    // Setting the line height equal to the font size, with LineHeightStyle trimming both ends,
    // removes the extra space above and below the glyph. This keeps the emoji vertically centred
    // in its box.
    Text(
        emoji, modifier, fontSize = taille.sp, textAlign = TextAlign.Center, maxLines = 1,
        style = TextStyle(
            lineHeight = taille.sp,
            lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both),
        ),
    )
}

/** Les emojis de la grille de choix. */
private val EMOJIS_GRILLE: List<String> = (
    "😀 😃 😄 😁 😆 😅 🤣 😂 🙂 🙃 😉 😊 😇 🥰 😍 🤩 😘 😗 😚 😙 😋 😛 😜 🤪 😝 🤑 🤗 🤭 🤫 🤔 " +
    "🤐 🤨 😐 😑 😶 😏 😒 🙄 😬 😌 😔 😪 🤤 😴 😷 🤒 🤕 🤢 🤮 🥵 🥶 🥴 😵 🤯 🤠 🥳 😎 🤓 🧐 😕 " +
    "😟 🙁 😮 😯 😲 😳 🥺 😦 😧 😨 😰 😥 😢 😭 😱 😖 😣 😞 😓 😩 😫 🥱 😤 😡 😠 🤬 😈 👿 💀 💩 " +
    "🤡 👻 👽 🤖 😺 😸 😹 😻 😼 😽 🙀 😿 😾 🙈 🙉 🙊 💋 💌 💘 💝 💖 💗 💓 💞 💕 💟 💔 🧡 💛 💚 " +
    "💙 💜 🤎 🖤 🤍 💯 💢 💥 💫 💦 💨 💬 💤 👋 🤚 ✋ 🖖 👌 🤏 ✌️ 🤞 🤟 🤘 🤙 👈 👉 👆 👇 ☝️ 👍 " +
    "👎 ✊ 👊 🤛 🤜 👏 🙌 👐 🤲 🤝 🙏 💪 👀 🧠 🐶 🐱 🦊 🐻 🐼 🐨 🐯 🦁 🐮 🐷 🐸 🐵 🐔 🐧 🦄 🐝 " +
    "🌹 🌸 🌻 🌈 ☀️ ⭐ ✨ 🔥 ❄️ 🎉 🎂 🎁 🍕 🍔 🍟 🍩 🍪 🍫 🍿 ☕ 🍺 🍷 🥂 ⚽ 🏀 🎮 🎵 🚗 ✈️ 🏠 " +
    "❤️ ✅ ❌ ❓ ❗ 👀 🙃"
    ).split(" ").filter { it.isNotBlank() }.distinct()

/** Fenêtre d'une grille d'emojis : un toucher choisit l'emoji, [fermer] ferme sans choix. */
@Composable
fun GrilleEmojis(fermer: () -> Unit, choisir: (String) -> Unit) {
    // Tapping outside the dialog or pressing back calls fermer. Picking an emoji only calls
    // choisir and does not close the dialog, so closing it after a pick is left to the caller.
    Dialog(onDismissRequest = fermer) {
        Column(Modifier.fillMaxWidth().flottant(20.dp).padding(12.dp)) {
            Text(t("Choisir un emoji"), color = P.texteFort, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(4.dp))
            // Adaptive(44.dp) fits as many columns as it can at 44dp or wider each; for example,
            // 300dp of width gives 6 columns. The 380dp height cap makes the grid scroll inside
            // the dialog instead of growing with the list.
            LazyVerticalGrid(GridCells.Adaptive(44.dp), Modifier.fillMaxWidth().heightIn(max = 380.dp)) {
                // EMOJIS_GRILLE went through distinct(), so entries repeated in its source string,
                // such as the trailing 👀 and 🙃, appear only once.
                items(EMOJIS_GRILLE) { e ->
                    Box(
                        Modifier.aspectRatio(1f).clip(formeRonde).clickable { choisir(e) },
                        contentAlignment = Alignment.Center,
                    ) { EmojiCentre(e, 24f) }
                }
            }
            // align(Alignment.End) places the cancel button at the right of the dialog's column.
            TextButton(onClick = fermer, shape = formeBouton, modifier = Modifier.align(Alignment.End)) {
                Text(t("Annuler"), color = P.accent)
            }
        }
    }
}
