/*
 * Holds ready-made composable lambdas that each draw one icon or one text label for slots such as
 * navigation icons, buttons and menu entries. As properties of a singleton object, each lambda is
 * built once, when the object is first used, and the same instance is handed to every caller
 * instead of a new lambda on each recomposition. The lambdas take no input and share no state, and
 * every visible string passes through t first.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import ca.dalrilio.android.t

// Shared composable lambdas used by the screens in Fil.kt.
object ComposableSingletonsFil {

internal val lambdaRetour: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = t("Retour")) }

internal val lambdaPlus: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.MoreVert, contentDescription = t("Plus")) }

/**
 * The RowScope receiver lets this lambda fill a content slot that lays out its children in a row,
 * such as a Material 3 button's content.
 */
internal val lambdaMessagesPlusAnciens: @Composable RowScope.() -> Unit = { Text(t("Messages plus anciens"), color = P.accent) }

internal val lambdaAppelVideo: @Composable () -> Unit = { Icon(imageVector = Icones.camera, contentDescription = t("Appel vidéo")) }

internal val lambdaAppeler: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Phone, contentDescription = t("Appeler")) }

internal val lambdaCopierTexte: @Composable () -> Unit = { Icon(imageVector = Icones.copier, contentDescription = t("Copier le texte"), tint = P.icone) }

/**
 * An emoji glyph is drawn instead of an icon vector, and Text has no contentDescription parameter,
 * so the accessible label is attached through the semantics modifier.
 */
internal val lambdaCopierLien: @Composable () -> Unit = {
    Text("🔗", modifier = Modifier.semantics { contentDescription = t("Copier le lien") }, fontSize = 20.sp)
}

internal val lambdaRetirer: @Composable RowScope.() -> Unit = { Text(t("Retirer"), color = P.accent) }

internal val lambdaAccepter: @Composable RowScope.() -> Unit = { Text(t("Accepter")) }

internal val lambdaIgnorer: @Composable RowScope.() -> Unit = { Text(t("Ignorer")) }

internal val lambdaPhotosVideos: @Composable () -> Unit = { Text(t("Photos et vidéos")) }

/**
 * A null contentDescription marks these icons as decorative to accessibility services; each sits
 * next to a text-label lambda in this object.
 */
internal val lambdaIconeImages: @Composable () -> Unit = { Icon(imageVector = Icones.images, contentDescription = null) }

internal val lambdaAppareilPhoto: @Composable () -> Unit = { Text(t("Appareil photo")) }

internal val lambdaIconePhoto: @Composable () -> Unit = { Icon(imageVector = Icones.photo, contentDescription = null) }

internal val lambdaVideo: @Composable () -> Unit = { Text(t("Vidéo")) }

internal val lambdaIconeVideo: @Composable () -> Unit = { Icon(imageVector = Icones.video, contentDescription = null) }

internal val lambdaFichier: @Composable () -> Unit = { Text(t("Fichier")) }

internal val lambdaIconeFichier: @Composable () -> Unit = { Icon(imageVector = Icones.fichier, contentDescription = null) }

/**
 * Differs from lambdaFermer only in tinting the icon with P.icone; without a tint, Icon uses the
 * current content colour.
 */
internal val lambdaFermerTeinte: @Composable () -> Unit = { Icon(Icons.Filled.Close, t("Fermer"), tint = P.icone) }

internal val lambdaFermer: @Composable () -> Unit = { Icon(Icons.Filled.Close, t("Fermer")) }

internal val lambdaMedias: @Composable () -> Unit = { Text(t("Médias"), fontWeight = FontWeight.Bold) }
}
