/*
 * Holds the fixed composable content of the Réglages screen as fields of one object: button
 * labels, back icons, dialog texts, field labels, two empty slots and three small drawn
 * thumbnails. Each field is set once when the object initializes, so every read of a field returns
 * the same lambda instance. No lambda captures outside state; texts go through t, and colours come
 * from P or from couleur. Fields typed RowScope.() -> Unit fill button content slots, while plain
 * () -> Unit fields serve as icons, titles, labels or dialog bodies.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ca.dalrilio.android.t

/**
 * Lambdas @Composable sans capture de l'écran Réglages, gardées en singletons.
 */
internal object ComposableSingletonsReglages {
    // Icône de retour.
    internal val `lambda$146757859`: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, t("Retour")) }
    // OutlinedButton : texte rouge « Déconnecter ».
    internal val `lambda$_2084971468`: @Composable RowScope.() -> Unit =
        { Text(t("Déconnecter"), color = P.danger) }
    // OutlinedButton : SMS du téléphone.
    internal val `lambda$1927516021`: @Composable RowScope.() -> Unit =
        { Text(t("Utiliser les SMS du téléphone")) }
    // OutlinedButton : Facebook.
    internal val `lambda$_483573026`: @Composable RowScope.() -> Unit =
        { Text(t("Avec Facebook")) }
    // OutlinedButton : code QR.
    internal val `lambda$_748220516`: @Composable RowScope.() -> Unit =
        { Text(t("Code QR")) }
    // OutlinedButton : texte rouge "Ne plus l'utiliser".
    internal val `lambda$_494251778`: @Composable RowScope.() -> Unit =
        { Text(t("Ne plus l'utiliser"), color = P.danger) }
    // Titre de la confirmation pour ne plus utiliser le serveur.
    internal val `lambda$779196852`: @Composable () -> Unit =
        { Text(t("Ne plus utiliser ce serveur ?"), color = P.texteFort) }
    // Texte de la confirmation pour ne plus utiliser le serveur.
    internal val `lambda$1473843859`: @Composable () -> Unit =
        {
            Text(
            t("Cet appareil se débranchera du serveur Dalrilio. Tes services restent connectés sur le serveur ; pour revenir, il faudra jumeler de nouveau avec un nouveau code."), color = P.texte,
        )
        }
    // TextButton de confirmation, en rouge.
    internal val `lambda$_350631909`: @Composable RowScope.() -> Unit =
        { Text(t("Ne plus l'utiliser"), color = P.danger) }
    // TextButton d'annulation.
    internal val `lambda$1038662105`: @Composable RowScope.() -> Unit =
        { Text(t("Annuler"), color = P.texteFort) }
    // Icône de retour.
    internal val `lambda$_716568818`: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, t("Retour")) }
    // Titre en gras "Serveur Dalrilio".
    internal val `lambda$_1150161298`: @Composable () -> Unit =
        { Text(t("Serveur Dalrilio"), fontWeight = FontWeight.Bold) }
    // Button "Ouvrir ma connexion MCP".
    internal val `lambda$_1018540715`: @Composable RowScope.() -> Unit =
        { Text(t("Ouvrir ma connexion MCP")) }
    // OutlinedButton "Régénérer le jeton".
    internal val `lambda$459323972`: @Composable RowScope.() -> Unit =
        { Text(t("Régénérer le jeton")) }
    // OutlinedButton "Fermer", en rouge.
    internal val `lambda$1939287035`: @Composable RowScope.() -> Unit =
        { Text(t("Fermer"), color = P.danger) }
    // Button "Oui, jumeler".
    internal val `lambda$_530390370`: @Composable RowScope.() -> Unit =
        { Text(t("Oui, jumeler")) }
    // OutlinedButton "Non", en rouge.
    internal val `lambda$_1202425892`: @Composable RowScope.() -> Unit =
        { Text(t("Non"), color = P.danger) }
    // Libellé et indication de l'adresse du serveur, puis libellé du code.
    internal val `lambda$_884023121`: @Composable () -> Unit =
        { Text(t("Adresse du serveur")) }
    /**
     * Hint shown with the address label; the default port appears only in this text, and nothing
     * in this object applies or checks it.
     */
    internal val `lambda$_761119184`: @Composable () -> Unit =
        { Text(t("nom ou IP (port 47800 par défaut)")) }
    /**
     * Label for the pairing code; the six-digit length lives only in the wording, and no length
     * check happens here.
     */
    internal val `lambda$_1701281000`: @Composable () -> Unit =
        { Text(t("Code à 6 chiffres")) }
    // Button "Continuer".
    internal val `lambda$_1491844327`: @Composable RowScope.() -> Unit =
        { Text(t("Continuer")) }
    // Libellé NIP + Button "Restaurer".
    internal val `lambda$1396668424`: @Composable () -> Unit =
        { Text(t("NIP")) }
    /**
     * Content of the restore button that goes with the NIP label above; it is typed with RowScope
     * like the other button slots.
     */
    internal val `lambda$220649358`: @Composable RowScope.() -> Unit =
        { Text(t("Restaurer")) }
    // TextButton "Pas maintenant", en pâle.
    internal val `lambda$_741197215`: @Composable RowScope.() -> Unit =
        { Text(t("Pas maintenant"), color = P.textePale) }
    // Contenus vides.
    internal val `lambda$512680317`: @Composable () -> Unit =
        { }
    /**
     * Second empty content, separate from the one above; each read yields this one shared instance
     * rather than a new empty lambda.
     */
    internal val `lambda$1881811252`: @Composable () -> Unit =
        { }
    // Miniature : bande de titre + 4 barres de couleur.
    internal val `lambda$_1126673739`: @Composable () -> Unit =
        {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Header strip fills the column's full width at 9 dp tall; the outer spacedBy(4.dp)
            // puts 4 dp between it and the bar group.
            Box(Modifier.fillMaxWidth().height(9.dp).background(couleur(0xAA)))
            // Inner column insets the bars 5 dp from the start and 1 dp from the top, and keeps
            // the same 4 dp gap between bars.
            Column(Modifier.padding(start = 5.dp, top = 1.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each pair is destructured as a width in dp and a colour value for couleur; for
                // example, the first bar is 28 dp wide. The four 3 dp bars plus three 4 dp gaps
                // and the 1 dp top padding make the group 25 dp tall.
                listOf(28 to 0xFFFF55L, 38 to 0xAAAAAAL, 22 to 0x55FFFFL, 32 to 0xFF55FFL).forEach { (w, c) ->
                    Box(Modifier.width(w.dp).height(3.dp).background(couleur(c)))
                }
            }
        }
    }
    // Miniature : bande en dégradé + ligne avec une icône et deux barres.
    internal val `lambda$159808566`: @Composable () -> Unit =
        {
        Column(verticalArrangement = Arrangement.Top) {
            // Band 13 dp tall; the two stops both at 0.5f change colour abruptly at mid-height
            // instead of blending across it.
            Box(Modifier.fillMaxWidth().height(13.dp)
                .background(Brush.verticalGradient(0f to couleur(0x7DB6F2), 0.5f to couleur(0x3A86E0), 0.5f to couleur(0x2A6FCF), 1f to couleur(0x4D97EA))))
            // Row padded 5 dp on every side, with its children centred vertically; the 9 dp bar
            // column therefore sits 3.5 dp below the top of the 16 dp icon, since (16 - 9) / 2 =
            // 3.5.
            Row(Modifier.padding(5.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Modifier order matters here: clip comes before the gradient so the gradient gets
                // rounded corners; padding(2.dp) then narrows the next background to a flat 12 dp
                // square (16 - 2 × 2), leaving a 2 dp gradient border around it.
                Box(Modifier.size(16.dp).clip(RoundedCornerShape(3.dp))
                    .background(Brush.verticalGradient(listOf(couleur(0xB7F08F), couleur(0x4BB52A))))
                    .padding(2.dp).background(couleur(0xF08A5D)))
                // Fixed 4 dp gap between the icon and the bars.
                Spacer(Modifier.width(4.dp))
                // Two 3 dp bars 3 dp apart make this column 9 dp tall.
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // Longer bar on top at 18 dp, with the shorter 13 dp bar below it.
                    Box(Modifier.width(18.dp).height(3.dp).background(couleur(0x12335E)))
                    Box(Modifier.width(13.dp).height(3.dp).background(couleur(0x4D6C92)))
                }
            }
        }
    }
    // Miniature : bande en dégradé + panneau blanc en relief avec 4 barres.
    internal val `lambda$1446290871`: @Composable () -> Unit =
        {
        Column(Modifier.padding(2.dp), verticalArrangement = Arrangement.Top) {
            // Band 10 dp tall, blending between two colours from start to end, inside the outer 2
            // dp padding.
            Box(Modifier.fillMaxWidth().height(10.dp)
                .background(Brush.horizontalGradient(listOf(couleur(0x0D5C1F), couleur(0x3AA64A)))))
            // Modifiers apply in order: 3 dp outer margin, then the white fill, then relief over
            // those same bounds, then inner padding of 4 dp at start, top and bottom so the bars
            // sit inside the white area; no end padding is set.
            Column(Modifier.padding(3.dp).fillMaxWidth().background(Color.White).relief(true, 1.dp).padding(start = 4.dp, top = 4.dp, bottom = 4.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // Widths 20, 30, 16 and 26 dp, each 3 dp tall; four bars plus three 3 dp gaps make
                // 21 dp, so the white panel is 29 dp tall with its 8 dp of vertical padding.
                listOf(20 to 0xC01818L, 30 to 0x404040L, 16 to 0x1838C0L, 26 to 0x404040L).forEach { (w, c) ->
                    Box(Modifier.width(w.dp).height(3.dp).background(couleur(c)))
                }
            }
        }
    }
}
