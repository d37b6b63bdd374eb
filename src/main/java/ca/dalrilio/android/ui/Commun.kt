package ca.dalrilio.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.dalrilio.android.CacheMarques
import ca.dalrilio.android.Contacts
import ca.dalrilio.android.Conv
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Etat
import ca.dalrilio.android.GroupeAuto
import ca.dalrilio.android.Langue
import ca.dalrilio.android.MembreMosaique
import ca.dalrilio.android.R
import ca.dalrilio.android.Service
import ca.dalrilio.android.Stories
import ca.dalrilio.android.nomAffiche
import ca.dalrilio.android.photoPerso
import ca.dalrilio.android.principaleDe
import ca.dalrilio.android.t

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Éléments communs aux vues : avatar, logo de service, couleur d'état, pastille de présence
 * et petits formatages de date.
 */

/** Ressource drawable du logo de chaque service. */
fun iconeService(s: Service): Int = when (s) {
    Service.GOOGLE -> R.drawable.service_google
    Service.MESSENGER -> R.drawable.service_messenger
    Service.INSTAGRAM -> R.drawable.service_instagram
    Service.WHATSAPP -> R.drawable.service_whatsapp
    Service.SIGNAL -> R.drawable.service_signal
    Service.X -> R.drawable.service_x
    Service.TELEGRAM -> R.drawable.service_telegram
    Service.BLUESKY -> R.drawable.service_bluesky
    Service.DISCORD -> R.drawable.service_discord
    Service.REDDIT -> R.drawable.service_reddit
    Service.LINKEDIN -> R.drawable.service_linkedin
}

/** Forme du logo de service, proportionnelle à sa taille. */
fun formeLogo(taille: Dp): Shape = forme(taille * 0.30f)

/** Couleur de la pastille selon l'état du service. */
fun couleurEtat(e: Etat): Color = when (e) {
    Etat.PRET -> P.succes
    Etat.NON_ASSOCIE, Etat.ARRETE, Etat.TELEPHONE_HORS_LIGNE -> P.danger
    else -> P.averti
}

/** Convertit une couleur `#RRGGBB` en Compose Color ; null si malformée. */
fun couleurHex(s: String): Color? {
    val h = s.removePrefix("#")
    if (h.length != 6) return null
    val v = h.toLongOrNull(16) ?: return null
    // Only six hex digits reach this line, so OR-ing in 0xFF000000 makes the colour fully opaque:
    // "#1877F2" becomes 0xFF1877F2. "#F00" and "#801877F2" return null above.
    return Color(0xFF000000L or v)
}

/** Initiales (jusqu'à 2) d'un nom, ou null si elles sont vides ou uniquement des chiffres. */
private fun initiales(nom: String): String? {
    // Takes the first letter or digit of each whitespace-separated word, keeping two. "Jean-Luc
    // Picard" gives "JP". A blank name gives "" and so null.
    val lettres = nom.split(Regex("\\s+"))
        .mapNotNull { mot -> mot.firstOrNull { it.isLetterOrDigit() } }
        .take(2).joinToString("").uppercase()
    // All-digit results such as "55" from "555 1234" are rejected, so phone-number names fall back
    // to the silhouette.
    return lettres.takeIf { it.isNotEmpty() && it.any { c -> !c.isDigit() } }
}

/**
 * Avatar d'une conversation : groupe automatique > mosaïque de portraits > photo > initiales > silhouette.
 * [badge] logo du service en bas à droite. [grise] estompe l'avatar. [presence] pastille de
 * disponibilité si l'autre est connecté. [groupeAuto] avatar synthétisé d'un groupe automatique.
 * [story] anneau de story autour du portrait (jamais pour un groupe ou un groupe automatique), avec
 * tap = story et appui-long = [appuiLong] quand [ouvrirStory] ; [storyIds] remplace la détection.
 */
@Composable
fun Avatar(
    conv: Conv,
    taille: Dp,
    badge: Boolean = true,
    grise: Boolean = false,
    presence: Boolean = false,
    /** Teinte du bord du point de présence : celle du fond de la surface parente. */
    fondPoint: Color = P.fond,
    /** Photo véritable seulement : ignore la photo perso et le portrait de la personne principale. */
    propre: Boolean = false,
    /** Avatar synthétisé d'un groupe automatique ; prime sur tout le reste. */
    groupeAuto: GroupeAuto? = null,
    /** Afficher l'anneau de story autour du portrait ; ignoré pour un groupe/auto. */
    story: Boolean = false,
    /** Rendre l'avatar cliquable pour ouvrir la story. */
    ouvrirStory: Boolean = false,
    /** Appui-long sur l'avatar, actif seulement avec [ouvrirStory]. */
    appuiLong: (() -> Unit)? = null,
    /** IDs de story injectés à la place de la détection. */
    storyIds: List<String>? = null,
) {
    // Story disponible sur ce portrait (jamais sur un groupe/auto).
    val storyDispo = if (story && groupeAuto == null && !conv.group)
        (if (storyIds != null) Stories.premiere(storyIds) else Stories.pour(conv, propre)) else null
    val ctx = LocalContext.current
    // Anneau de story : épaisseur de l'anneau et espace entre l'anneau et le médaillon.
    val anneau = (taille * 0.05f).coerceIn(1.5.dp, 3.5.dp)
    val sep = (taille * 0.04f).coerceIn(1.5.dp, 3.dp)
    // The medallion shrinks to leave room for the ring and the gap on both sides. At 48dp the ring
    // is 2.4dp and the gap 1.92dp, so diam = 48 − 2 × 4.32 = 39.36dp.
    val diam = if (storyDispo != null) taille - (sep + anneau) * 2f else taille
    val principale = if (propre) null else principaleDe(conv)
    // Photo priority is the personal photo, then the main person's portrait, then the
    // conversation's own. With propre only the last is tried.
    val photo = (if (propre) null else photoPerso(conv))
        ?: principale?.let { photoDe(taille, it) }
        ?: photoDe(taille, conv)
    // A group mosaic is used only when no photo was found.
    val mosaique = if (photo == null) mosaiqueDe(conv) else null
    // Le Box extérieur porte l'anneau de story et ses clics (tap = story, appui-long = appuiLong).
    var modif = Modifier.size(taille)
    // Clicks are attached only when a story exists and ouvrirStory is set. appuiLong alone never
    // makes the avatar clickable.
    if (storyDispo != null && ouvrirStory)
        modif = modif.combinedClickable(
            interactionSource = null,
            indication = null,
            onClickLabel = t("Voir la story"),
            onLongClick = appuiLong,
        ) { Stories.ouvrir(ctx, storyDispo) }
    Box(modif) {
        if (storyDispo != null) {
            val insta = storyDispo.service == "instagram"
            CercleStory(insta, taille, anneau)
        }
        val cadre = Modifier.cadreAvatar(diam)
        when {
            // groupeAuto and the mosaic are drawn at full taille rather than diam. This holds
            // because storyDispo is always null for them, so diam equals taille.
            groupeAuto != null -> AvatarGroupe(groupeAuto, taille)
            mosaique != null -> Mosaique(mosaique, taille, grise)
            // Centring keeps the ring's gap even around a medallion smaller than the box.
            photo != null -> Box(Modifier.align(Alignment.Center)) {
                ImageFichier(
                    photo, cadre.background(P.surface).then(if (grise) Modifier.alpha(0.7f) else Modifier),
                    cote = 256, filtre = if (grise) filtreGris else null,
                    pixels = if (P.retro) 32 else 0,
                )
            }
            else -> {
                // Initiales seulement s'il y en a ; sinon silhouette de personne.
                val c = if (grise) GRIS_ABSENT else couleurHex(conv.color) ?: P.avatarDefaut
                Box(cadre.align(Alignment.Center).background(fondAvatar(c)), contentAlignment = Alignment.Center) {
                    // Groups never show initials, only the silhouette. propre uses the raw name
                    // instead of the display name.
                    val ini = if (conv.group) null else initiales(if (propre) conv.name else nomAffiche(conv))
                    if (ini != null)
                        Text(ini, color = androidx.compose.ui.graphics.Color.White, fontSize = (diam.value * 0.38f).sp, fontWeight = FontWeight.SemiBold)
                    else
                        Icon(Icons.Filled.Person, null, Modifier.size(diam * 0.5f), tint = androidx.compose.ui.graphics.Color.White)
                }
            }
        }
        // Pastille de présence si l'autre est connecté.
        if (presence) {
            val etat = Depot.presenceDe(conv)
            // A null presence entry counts as offline.
            if (etat?.online == true) PointPresence(taille, fondPoint, Modifier.align(Alignment.BottomStart))
        }
        // Logo du service en bas à droite.
        if (badge) Image(painterResource(iconeService(conv.service)), null,
            modifier = Modifier.align(Alignment.BottomEnd).size(taille * 0.36f)
                .border(2.dp, P.fond, formeLogo(taille * 0.36f)).padding(1.dp).clip(formeLogo(taille * 0.36f)))
    }
}

/** Vignettes d'un groupe, ou null hors d'un groupe ou sans vignette connue. */
private fun mosaiqueDe(conv: Conv): List<MembreMosaique>? =
    if (conv.group) Depot.mosaiques[conv.id]?.takeIf { it.isNotEmpty() } else null

/**
 * Portrait d'une conversation : photo du contact, sinon l'avatar du dépôt, sinon l'avatar en cache
 * (sauf si la conversation a une mosaïque).
 */
private fun photoDe(taille: Dp, conv: Conv): String? {
    // The second argument is true once the avatar is 48dp or larger.
    val handle = Contacts.photoPour(conv, taille >= 48.dp)
        ?: Depot.avatarDe(conv).let { a -> if (a != null) a else if (mosaiqueDe(conv) != null) null else CacheMarques.avatar(conv.id) }
    return handle
}

/** Forme de l'anneau de story selon le thème : coins arrondis en LIVE, carré en SIRÈNE, ronde sinon. */
fun formeCercleStory(taille: Dp): Shape = when {
    P.live -> RoundedCornerShape(taille * 0.16f)
    P.sirene -> RectangleShape
    else -> formeRonde
}

/** Dégradé de l'anneau de story Instagram. */
private val DEGRADE_INSTAGRAM = listOf(Color(0xFFFEDA75), Color(0xFFFA7E1E), Color(0xFFD62976), Color(0xFF962FBF), Color(0xFF4F5BD5))
/** Dégradé de l'anneau de story Facebook. */
private val DEGRADE_FACEBOOK = listOf(Color(0xFF1877F2), Color(0xFF00C6FF))

/** Gris des avatars estompés. */
private val GRIS_ABSENT = Color(0xFF6E6E73)

/**
 * Anneau de story : [instagram] choisit le dégradé Instagram, sinon celui de Facebook ; aplat
 * en EGA et rétro.
 */
@Composable
fun CercleStory(instagram: Boolean, taille: Dp, anneau: Dp) {
    val brosse: Brush = when {
        P.ega -> SolidColor(Color(if (instagram) 0xFFFF55FF else 0xFF5555FF))
        P.retro -> SolidColor(Color(if (instagram) 0xFFD62976 else 0xFF1877F2))
        else -> Brush.linearGradient(
            if (instagram) DEGRADE_INSTAGRAM else DEGRADE_FACEBOOK,
            start = Offset(0f, Float.POSITIVE_INFINITY),
            end = Offset(Float.POSITIVE_INFINITY, 0f),
        )
    }
    Box(
        Modifier.size(taille).border(anneau, brosse, formeCercleStory(taille)),
    )
}

/** Mosaïque de portraits d'un groupe, placés selon [placesMosaique]. */
@Composable
fun Mosaique(membres: List<MembreMosaique>, taille: Dp, grise: Boolean = false) {
    val forme = placesMosaique(membres.size)
    val diam = taille * forme.cote
    Box(Modifier.size(taille)) {
        // zip stops at the shorter list, so members beyond the available places are not drawn.
        membres.zip(forme.places).forEach { (membre, place) ->
            Box(Modifier.offset(taille * place.first, taille * place.second)) {
                MembreAvatar(membre, diam, grise)
            }
        }
    }
}

@Composable
private fun MembreAvatar(membre: MembreMosaique, taille: Dp, grise: Boolean) {
    val cadre = Modifier.cadreAvatar(taille)
    // Pas de liseré sur les thèmes EGA et rétro.
    val bord = if (!P.ega && !P.retro)
        // Keeps the outline at least 1dp wide: a 20dp member gets 1dp instead of 0.8dp.
        cadre.border(maxOf(1.dp, taille * 0.04f), P.fond, formeRonde) else cadre
    val photo = membre.photo
    if (photo != null) {
        ImageFichier(
            photo, bord.background(P.surface).then(if (grise) Modifier.alpha(0.7f) else Modifier),
            cote = 128, filtre = if (grise) filtreGris else null, pixels = if (P.retro) 32 else 0,
        )
        return
    }
    val c = if (grise) GRIS_ABSENT else couleurHex(membre.couleur) ?: P.avatarDefaut
    Box(bord.background(fondAvatar(c)), contentAlignment = Alignment.Center) {
        val ini = initialesMembre(membre.nom)
        if (ini != null)
            Text(ini, color = androidx.compose.ui.graphics.Color.White, fontSize = (taille.value * 0.38f).sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        else
            Icon(Icons.Filled.Person, null, Modifier.size(taille * 0.5f), tint = androidx.compose.ui.graphics.Color.White)
    }
}

/** Avatar d'un auteur de publication : photo ou initiale. */
@Composable
fun AvatarAuteur(nom: String, photo: String?, taille: Dp) {
    val cadre = Modifier.cadreAvatar(taille)
    if (photo != null) {
        ImageFichier(
            photo, cadre.background(P.surface), cote = 128,
            pixels = if (P.retro) 32 else 0,
        )
        return
    }
    Box(cadre.background(fondAvatar(P.avatarDefaut)), contentAlignment = Alignment.Center) {
        // Unlike the conversation avatar, a single digit is accepted here.
        val ini = nom.firstOrNull { it.isLetterOrDigit() }?.toString()?.uppercase()
        if (ini != null)
            Text(ini, color = androidx.compose.ui.graphics.Color.White, fontSize = (taille.value * 0.42f).sp, fontWeight = FontWeight.SemiBold)
        else
            Icon(Icons.Filled.Person, null, Modifier.size(taille * 0.6f), tint = androidx.compose.ui.graphics.Color.White)
    }
}

/**
 * Pastille de présence : un bord à la teinte [fond] la détache de l'avatar, puis une couleur
 * pleine selon le thème. [fond] doit être la teinte du fond de la surface parente.
 */
@Composable
fun PointPresence(taille: Dp, fond: Color, modifier: Modifier = Modifier) {
    // Diamètre proportionnel à l'avatar, borné.
    val d = (taille * 0.26f).coerceIn(10.dp, 16.dp)
    // Carré en EGA et rétro, rond sinon.
    val forme: Shape = if (P.ega || P.retro) RectangleShape else CircleShape
    val couleur = when {
        P.ega -> Color(0xFF55FF55)
        P.retro -> Color(0xFF2FB52A)
        else -> Color(0xFF31C45A)
    }
    // Order matters. The first clip and background paint a disc of the parent's colour. Padding
    // then shrinks the bounds by 2dp, and the second clip makes the inner colour take the same
    // shape, leaving a 2dp ring.
    Box(
        modifier
            .size(d)
            .clip(forme)
            .background(fond)
            .padding(2.dp)
            .clip(forme)
            .background(couleur),
    )
}

/** Formats de date, à locale fixe. */
private val heureFmt = DateTimeFormatter.ofPattern("HH:mm")
/** « 21 déc. » / « Dec 21 ». */
private val jourFmtFr = DateTimeFormatter.ofPattern("d MMM", Locale.CANADA_FRENCH)
private val jourLongFmtFr = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.CANADA_FRENCH)
private val jourFmtEn = DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH)
private val jourLongFmtEn = DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.ENGLISH)
/** Les années passées s'ajoutent ; l'année en cours reste tacite. */
private val jourAnFmtFr = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.CANADA_FRENCH)
private val jourLongAnFmtFr = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.CANADA_FRENCH)
private val jourAnFmtEn = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH)
private val jourLongAnFmtEn = DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.ENGLISH)

/**
 * Only the year is compared, so a date in a past or future year shows its year.
 */
private fun jourFmt(d: LocalDate) = if (d.year != LocalDate.now().year)
    (if (Langue.anglais) jourAnFmtEn else jourAnFmtFr)
else (if (Langue.anglais) jourFmtEn else jourFmtFr)

private fun jourLongFmt(d: LocalDate) = if (d.year != LocalDate.now().year)
    (if (Langue.anglais) jourLongAnFmtEn else jourLongAnFmtFr)
else (if (Langue.anglais) jourLongFmtEn else jourLongFmtFr)

/** Heure seule pour aujourd'hui, sinon le jour. */
fun heureListe(ms: Long): String {
    // Zero or negative timestamps are treated as unset and give an empty string.
    if (ms <= 0) return ""
    val date = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
    // Today shows only the time. Any other day shows the date, without the time.
    return date.format(if (date.toLocalDate() == LocalDate.now()) heureFmt else jourFmt(date.toLocalDate()))
}

/** Heure "HH:mm" seule d'un instant. */
fun heure(ms: Long): String =
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(heureFmt)

/** "Aujourd'hui" / "Hier" / jour pour un séparateur de date. */
fun jour(ms: Long): String {
    val date = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()
    val ajd = LocalDate.now()
    if (date == ajd) return t("Aujourd'hui")
    if (date == ajd.minusDays(1)) return t("Hier")
    // French weekday names are lowercase, so "lundi 21 décembre" becomes "Lundi 21 décembre".
    return date.format(jourLongFmt(date)).replaceFirstChar { it.uppercase() }
}

/** Jour (sans heure) d'un instant. */
fun jourDe(ms: Long): LocalDate =
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()
