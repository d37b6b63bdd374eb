package ca.dalrilio.android.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Une palette nommée : une couleur pour chaque rôle, selon son [Theme].
 */
class Palette(
    val theme: Theme,
    // Pièces de fond
    val fond: Color, val ecran: Color, val barre: Color, val liste: Color, val fil: Color,
    val surface: Color, val bordBulle: Color, val bordCarte: Color, val filet: Color,
    val champ: Color, val choisi: Color, val survol: Color, val traitFin: Color,
    val menu: Color, val carte: Color,
    // Pièces d'écriture
    val texteFort: Color, val texte: Color, val textePale: Color, val apercu: Color, val icone: Color,
    // Pièces d'accent
    val accent: Color, val accentPlein: Color, val degrade: Brush, val surAccent: Color,
    // Pièces typées
    val titre: Color, val expediteur: Color, val jourFond: Color, val jourTexte: Color,
    val heureRecue: Color, val heureEnvoyee: Color, val luSurBulle: Color, val echecSurBulle: Color,
    val interrupteurEteint: Color, val trouve: Color, val danger: Color, val succes: Color, val averti: Color, val avatarDefaut: Color,
    // Parasites
    val halos: List<Halo> = emptyList(),
    // Les couleurs de la barre : par défaut celles du thème.
    val bandeau: Color = barre,
    val texteBarre: Color = titre,
    val sousTitreBarre: Color = textePale,
    val iconeBarre: Color = icone,
    val accentBarre: Color = accent,
    // La sélection : par défaut le choisi et le texte fort du thème.
    val selection: Color = choisi,
    val surSelection: Color = texteFort,
) {
    /** Vrai sur EGA. */
    val ega get() = theme == Theme.EGA
    /** Vrai sur Live. */
    val live get() = theme == Theme.LIVE
    /** Vrai sur Sirène. */
    val sirene get() = theme == Theme.SIRENE
    /** Vrai sur Verre, Live et Sirène. */
    val clair get() = theme == Theme.VERRE || live || sirene
    /** Vrai sur Live et Sirène. */
    val retro get() = live || sirene
    /** Vrai sur EGA et Sirène. */
    val carre get() = ega || sirene
    /** Vrai sur EGA et Sirène. */
    val sec get() = ega || sirene
    /** Vrai sur EGA, Live et Sirène. */
    val plein get() = ega || live || sirene
}
