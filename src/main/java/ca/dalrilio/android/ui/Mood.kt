package ca.dalrilio.android.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import ca.dalrilio.android.Langue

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
     * Offset.Infinite stretches the gradient over the bubble's whole bounds, so envoyeA sits at
     * the top-left corner and envoyeB at the bottom-right.
     */
    val envoye: Brush get() = Brush.linearGradient(listOf(couleur(envoyeA), couleur(envoyeB)), Offset.Zero, Offset.Infinite)
    val texteEnvoye: Color get() = couleur(texte)
    /**
     * Same hue as the sent text but at 70% opacity, so the time reads as secondary.
     */
    val heureEnvoyee: Color get() = couleur(texte).copy(alpha = 0.7f)

    // Les bulles reçues s'alignent sur la tonalité de l'humeur : plus claires
    // en clair, plus sombres en sombre, mais toujours dans la famille de la
    // teinte.
    fun recue(clair: Boolean): Color =
        if (clair) mix(t1, 0xFFFFFF, 0.86f).copy(alpha = 0.85f) else mix(t1, 0x1C1C1E, 0.80f)
    fun texteRecu(clair: Boolean): Color = if (clair) P.texteFort else Color.White

    /**
     * haut and bas blend with white in light mode and black in dark mode, using a heavier weight
     * in dark.
     */
    fun haut(clair: Boolean): Color = mix(t1, if (clair) 0xFFFFFF else 0x000000, if (clair) 0.80f else 0.84f)
    fun bas(clair: Boolean): Color = mix(t2, if (clair) 0xFFFFFF else 0x000000, if (clair) 0.84f else 0.88f)
}
