/*
 * Draws the user's own avatar in Compose, along with the bottom sheet for choosing where that
 * avatar comes from. The picture path comes from the saved source, which is either a service's
 * stored photo or a copied image file. When no path resolves, a colored tile shows the first
 * letter of the user's name, or a person icon if no name is known. AvatarMoiAvecNote overlays a
 * badge for the current note and re-reads the clock so the badge disappears once the note expires.
 * BoutonAvatarMoi opens MenuAvatar, whose rows save a choice through Marques.choisirAvatar and
 * close the sheet; the image row first copies the picked image into app storage.
 */
package ca.dalrilio.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.ColorUtils
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Marques
import ca.dalrilio.android.Notes
import ca.dalrilio.android.Service
import ca.dalrilio.android.premierEmoji
import ca.dalrilio.android.t
import kotlinx.coroutines.delay
import java.io.File
import java.io.FileOutputStream

/**
 * Le chemin du fichier de MA photo de profil, selon ce que l'utilisateur a choisi.
 *
 * null quand la source n'a pas (encore) de photo — l'avatar retombe alors sur l'initiale.
 */
private fun photoMoi(): String? = when (Marques.avatarSource) {
    "messenger" -> Depot.avatarsMoi[Service.MESSENGER]
    "instagram" -> Depot.avatarsMoi[Service.INSTAGRAM]
    "google" -> Depot.avatarsMoi[Service.GOOGLE]
    "fichier" -> Marques.avatarFichier?.takeIf { File(it).isFile }
    // Les autres services, retrouvés par leur clé.
    else -> Service.deCle(Marques.avatarSource)?.let { Depot.avatarsMoi[it] }
}

/**
 * L'initiale de MON nom, pour l'avatar par défaut.
 *
 * On prend le premier service qui nous connaît, dans cet ordre : Messenger, Instagram, Google,
 * puis les services « serveur seulement ».
 *
 * null si aucun encore — l'avatar retombe alors sur la silhouette.
 */
private fun initialeMoi(): String? {
    // Service order is fixed: the three named services come first, then every entry flagged
    // serveurSeulement in enum order, and the first service with a stored name wins.
    val nom = listOf(Service.MESSENGER, Service.INSTAGRAM, Service.GOOGLE)
        .plus(Service.entries.filter(Service::serveurSeulement))
        .firstNotNullOfOrNull(Depot.noms::get)
    // Takes the first letter rather than the first character, so a name like "  émile" gives "É".
    // A stored name with no letter at all yields null and the icon, without trying later services.
    return nom?.firstOrNull { it.isLetter() }?.uppercase()
}

/** Mon avatar (ma photo choisie). */
@Composable
fun AvatarMoi(taille: Dp, source: String = Marques.avatarSource) {
    // When the requested source is the saved one, photoMoi resolves it. Any other key is resolved
    // here the same way, so the menu can preview each choice before it is selected.
    val photo = when (source) {
        Marques.avatarSource -> photoMoi()
        "messenger" -> Depot.avatarsMoi[Service.MESSENGER]
        "instagram" -> Depot.avatarsMoi[Service.INSTAGRAM]
        "google" -> Depot.avatarsMoi[Service.GOOGLE]
        "fichier" -> Marques.avatarFichier?.takeIf { File(it).isFile }
        else -> Service.deCle(source)?.let(Depot.avatarsMoi::get)
    }
    val cadre = Modifier.cadreAvatar(taille)
    if (photo != null) {
        ImageFichier(photo, cadre.background(P.surface), 256, pixels = if (P.retro) 32 else 0)
    } else {
        // With no photo, the tile color comes from the default-avatar palette entry.
        Box(
            modifier = cadre.background(fondAvatar(P.avatarDefaut)),
            contentAlignment = Alignment.Center,
        ) {
            initialeMoi()?.let {
                // The letter size scales with the tile: a 40 dp avatar gets 40 × 0.42 = 16.8 sp.
                Text(
                    it,
                    color = Color.White,
                    fontSize = (taille.value * 0.42f).sp,
                    fontWeight = FontWeight.SemiBold,
                )
            } ?: Icon(
                Icons.Filled.Person,
                contentDescription = null,
                modifier = Modifier.size(taille * 0.55f),
                tint = Color.White,
            )
        }
    }
}

/** Mon avatar, avec la pastille de ma note « Quoi de neuf ». */
@Composable
fun AvatarMoiAvecNote(taille: Dp) {
    // Keeping the clock in state lets the effect below trigger recomposition, so Notes.actuelle is
    // asked again with a newer time.
    var maintenant by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val moi = Notes.actuelle(maintenant)

    // On se réveille juste après l'expiration de la note, entre 1 s et 30 s plus tard,
    // pour que la pastille s'efface à temps.
    LaunchedEffect(moi?.text, moi?.expires) {
        // The effect restarts whenever the note's text or expiry changes; otherwise it keeps
        // ticking for as long as the avatar is shown.
        while (true) {
            val prochaine = moi?.expires?.takeIf { it > 0 }?.let { it - System.currentTimeMillis() }
            // Waits 500 ms past expiry, clamped to between 1 s and 30 s. An expiry 5 s away waits
            // 5.5 s, one 2 min away waits 30 s, and one already past waits 1 s. With no note or no
            // positive expiry, it waits 30 s.
            delay((prochaine?.plus(500) ?: 30_000L).coerceIn(1_000L, 30_000L))
            maintenant = System.currentTimeMillis()
        }
    }

    Box {
        AvatarMoi(taille)
        if (moi != null) {
            // Square and retro themes get a square badge; all others get a circle.
            val forme = if (P.carre || P.retro) RectangleShape else CircleShape
            // The badge is pinned to the top-right corner, pushed 7 dp outward on both axes, and
            // filled twice. The outer fill is 20 dp, and the note color is inset by 1.5 dp inside
            // it.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 7.dp, y = (-7).dp)
                    .size(20.dp)
                    // Un liseré du fond : c'est ce qui la sépare de l'avatar.
                    .background(if (P.ega) P.textePale else P.fond, forme)
                    .padding(1.5.dp)
                    .background(fondPastilleNote(), forme),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the note's first emoji, or "!" when there is none. In EGA mode the text
                // uses the accent color; otherwise it is dark on badges with luminance above 0.5
                // and white below.
                Text(
                    premierEmoji(moi.text) ?: "!",
                    color = if (P.ega) P.accent
                    else if (fondPastilleNote().luminance() > .5f) Color(0xFF1C1C1E) else Color.White,
                    fontSize = 11.sp, fontWeight = FontWeight.Bold, lineHeight = 12.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * La couleur de la pastille du « Quoi de neuf » : l'accent de l'ambiance, opaque, remplacé
 * par un gris quand il est trop sombre ou trop pâle.
 */
private fun fondPastilleNote(): Color {
    // EGA mode ignores the accent entirely and uses a fixed gray.
    if (P.ega) return Color(0xFF555555)
    // Only the HSL lightness is checked. Below 0.18 the accent becomes dark gray, and above 0.88
    // it becomes light gray. An accent with lightness 0.5 is kept, with its alpha forced to 1.
    val (_, _, l) = FloatArray(3).also { ColorUtils.colorToHSL(P.accent.toArgb(), it) }
    return when {
        l < .18f -> Color(0xFF48484A)
        l > .88f -> Color(0xFFC7C7CC)
        else -> P.accent.copy(alpha = 1f)
    }
}

/** Mon avatar, avec son bouton (ouvre les choix de source). */
@Composable
fun BoutonAvatarMoi(taille: Dp) {
    var ouvert by remember { mutableStateOf(false) }
    // The padding sits inside the clickable area, so the 4 dp ring around the avatar also opens
    // the menu.
    Box(Modifier.clickable { ouvert = true }.padding(4.dp)) { AvatarMoiAvecNote(taille) }
    // The sheet exists only while ouvert is true; its close callback resets the flag and removes
    // the sheet.
    if (ouvert) MenuAvatar(fermer = { ouvert = false })
}

/**
 * Bottom sheet that shows the note components first, then a collapsible list of avatar sources.
 * Each source row either saves its key and closes the sheet, or launches the system photo picker.
 */
@Composable
fun MenuAvatar(fermer: () -> Unit) {
    val contexte = LocalContext.current
    // An empty saved source is treated as "initiale", so that row gets the check mark.
    val source = Marques.avatarSource.ifEmpty { "initiale" }
    // Le PICKER SYSTÈME Android, sans autorisation de storage —
    // on COPIE l'image dans notre dossier via le ContentResolver.
    val choisir = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            // Each pick gets a new timestamped name, so the copy never overwrites the file
            // currently in use.
            val cible = File(contexte.filesDir, "avatar-${System.currentTimeMillis()}.img")
            // A null stream from the resolver is raised as an error, so the copy does not count
            // as a success.
            val copie = runCatching {
                contexte.contentResolver.openInputStream(uri)?.use { ouvert ->
                    FileOutputStream(cible).use { ouvert.copyTo(it) }
                } ?: error("Image illisible")
            }
            // Only after a successful copy is the previous file deleted (unless it has the same
            // path) and the new path saved. On failure, the sheet stays open and the old avatar
            // remains.
            if (copie.isSuccess) {
                Marques.avatarFichier?.takeIf { it != cible.path }?.let { File(it).delete() }
                Marques.choisirAvatar("fichier", cible.path)
                fermer()
            }
        }
    }
    var ouvertSections by remember { mutableStateOf(false) }

    // skipPartiallyExpanded makes the sheet open fully in one step.
    val etatTiroir = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Dismissing by swipe or by tapping outside calls Notes.oublierResultats before closing. Row
    // actions call only fermer.
    ModalBottomSheet(
        onDismissRequest = { Notes.oublierResultats(); fermer() },
        sheetState = etatTiroir, containerColor = P.menu,
    ) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).imePadding()
                .navigationBarsPadding().padding(bottom = 12.dp),
        ) {
            BulleQuoiDeNeuf()
            SelecteurServicesNotes(20.dp)

            // The source rows start collapsed every time the sheet opens, because this flag is
            // remembered only inside MenuAvatar.
            LigneRepliable(t("Changer d'avatar"), ouvertSections, 20.dp, { ouvertSections = !ouvertSections })
            if (ouvertSections) {
                // Service rows are enabled only when a photo for that service is stored. Otherwise
                // the detail text explains the absence and the row ignores taps.
                Ligne(source, "google", t("Avatar de Google Messages"),
                    detail = t(
                        if (Depot.avatarsMoi[Service.GOOGLE] != null) "Votre fiche sur le téléphone"
                        else "Aucune photo trouvée",
                    ),
                    dispo = Depot.avatarsMoi[Service.GOOGLE] != null,
                    icone = { AvatarAvecLogo("google", Service.GOOGLE) },
                    action = { Marques.choisirAvatar("google"); fermer() })
                // Once a photo exists, the detail shows the stored account name, falling back to
                // the service name when no name is stored.
                Ligne(source, "messenger", t("Avatar de Facebook"),
                    detail = if (Depot.avatarsMoi[Service.MESSENGER] != null)
                        Depot.noms[Service.MESSENGER] ?: "Messenger"
                    else t("Quand Messenger sera connecté"),
                    dispo = Depot.avatarsMoi[Service.MESSENGER] != null,
                    icone = { AvatarAvecLogo("messenger", Service.MESSENGER) },
                    action = { Marques.choisirAvatar("messenger"); fermer() })
                Ligne(source, "instagram", t("Avatar d'Instagram"),
                    detail = if (Depot.avatarsMoi[Service.INSTAGRAM] != null)
                        Depot.noms[Service.INSTAGRAM] ?: "Instagram"
                    else t("Quand Instagram sera connecté"),
                    dispo = Depot.avatarsMoi[Service.INSTAGRAM] != null,
                    icone = { AvatarAvecLogo("instagram", Service.INSTAGRAM) },
                    action = { Marques.choisirAvatar("instagram"); fermer() })
                // The file and initial rows are always enabled. Their icons preview that exact
                // source by passing its key to AvatarMoi.
                Ligne(source, "fichier", t("Choisir une image…"), t("Une image de votre téléphone"), true,
                    icone = { AvatarMoi(40.dp, "fichier") },
                    action = { choisir.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) })
                Ligne(source, "initiale", t("Initiale"), t("Sans photo"), true,
                    icone = { AvatarMoi(40.dp, "initiale") },
                    action = { Marques.choisirAvatar("initiale"); fermer() })
                Spacer(Modifier.width(1.dp))
            }
        }
    }
}

/**
 * One selectable row. The click handler is attached only when dispo is true, and the title turns
 * pale otherwise. A check mark appears on the row whose key equals the current source.
 */
@Composable
private fun Ligne(
    actuel: String, cle: String, titre: String, detail: String, dispo: Boolean,
    icone: @Composable () -> Unit, action: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth()
            .then(if (dispo) Modifier.clickable(onClick = action) else Modifier)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) { icone() }
        Column(Modifier.weight(1f)) {
            Text(titre, color = if (dispo) P.texteFort else P.textePale,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(detail, color = P.textePale, fontSize = 13.sp)
        }
        if (cle == actuel) {
            Icon(Icons.Filled.Check, contentDescription = null,
                modifier = Modifier.size(20.dp), tint = P.accent)
        }
    }
}

/** Avatar avec le logo du service en bas à droite. */
@Composable
internal fun AvatarAvecLogo(source: String, service: Service) {
    // A 36 dp avatar anchored top-left in a 40 dp box lets the 16 dp logo, anchored bottom-right,
    // overlap its corner by a small margin.
    Box(Modifier.size(40.dp), contentAlignment = Alignment.TopStart) {
        AvatarMoi(36.dp, source)
        LogoService(service, 16.dp, Modifier.align(Alignment.BottomEnd))
    }
}
