/*
 * A single entry point for every theme colour and style flag, where each property is a getter that
 * reads Apparence.palette anew on every access. Switching the active palette therefore changes
 * what every caller gets on its next read, with no cached copies to refresh. Some properties are
 * extra role names that map onto existing palette entries, and the service brand colours and the
 * font switch to their ega variants when that flag is on.
 */
package ca.dalrilio.android.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontFamily

/**
 * Le hub de couleurs. Lit la [Palette] active dans [Apparence] à chaque accès.
 */
object P {
    /**
     * Getter rather than a stored value, so the palette is resolved at each read and never cached
     * in this object.
     */
    private val p get() = Apparence.palette

    // Drapeaux de style
    val ega get() = p.ega
    val live get() = p.live
    val sirene get() = p.sirene
    val clair get() = p.clair
    val retro get() = p.retro
    val carre get() = p.carre
    val sec get() = p.sec
    val plein get() = p.plein

    // ── Structure ──────
    val fond get() = p.fond
    val ecran get() = p.ecran
    val barre get() = p.barre
    val liste get() = p.liste
    val fil get() = p.fil
    val surface get() = p.surface
    val bordBulle get() = p.bordBulle
    val bordCarte get() = p.bordCarte
    val filet get() = p.filet
    val champ get() = p.champ
    val choisi get() = p.choisi
    val survol get() = p.survol
    val traitFin get() = p.traitFin
    val menu get() = p.menu
    val carte get() = p.carte
    val texteFort get() = p.texteFort
    val texte get() = p.texte
    val textePale get() = p.textePale
    val apercu get() = p.apercu
    val icone get() = p.icone

    // Accent et ses dérivés
    val accent get() = p.accent
    val accentPlein get() = p.accentPlein
    val degrade get() = p.degrade
    val surAccent get() = p.surAccent
    val titre get() = p.titre
    val expediteur get() = p.expediteur
    val jourFond get() = p.jourFond
    val jourTexte get() = p.jourTexte
    val heureRecue get() = p.heureRecue
    val heureEnvoyee get() = p.heureEnvoyee
    val luSurBulle get() = p.luSurBulle
    val echecSurBulle get() = p.echecSurBulle
    val interrupteurEteint get() = p.interrupteurEteint

    // États
    val trouve get() = p.trouve
    val danger get() = p.danger
    val succes get() = p.succes
    val averti get() = p.averti
    val avatarDefaut get() = p.avatarDefaut

    val bandeau get() = p.bandeau
    val texteBarre get() = p.texteBarre
    val sousTitreBarre get() = p.sousTitreBarre
    val iconeBarre get() = p.iconeBarre
    val accentBarre get() = p.accentBarre
    val selection get() = p.selection
    val surSelection get() = p.surSelection

    // Noms de rôle employés par les écrans
    val sousTitre get() = p.textePale
    /**
     * Role aliases: several names share one palette entry, so changing textePale also changes
     * sousTitre and texteFaible.
     */
    val texteFaible get() = p.textePale
    val acc get() = p.accent
    val accentTexte get() = p.accent
    val bulleMoi get() = p.accent
    val rouge get() = p.danger
    val ligne get() = p.traitFin

    // Couleurs de marque des services
    val signal get() = if (p.ega) couleur(EGA_BLEU) else couleur(0x3A76F0)
    val whatsapp get() = if (p.ega) couleur(EGA_VERT_VIF) else couleur(0x25D366)
    val messenger get() = if (p.ega) couleur(EGA_MAGENTA_VIF) else couleur(0x1877F2)
    val gmessages get() = if (p.ega) couleur(EGA_CYAN_VIF) else couleur(0x1A73E8)

    /** La police de l'interface selon le style EGA ou non. */
    val police: FontFamily get() = if (p.ega) POLICE_IBM else FontFamily.Default
}
