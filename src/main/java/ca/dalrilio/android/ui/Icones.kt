/*
 * Maps each interface role, such as retour, bloquer or archive, to an icon from the rounded
 * Material set, so screens ask for a role rather than naming a glyph. Every member is a getter
 * without a backing field, so each read goes back to the Icons.Rounded or
 * Icons.AutoMirrored.Rounded property it names.
 */
package ca.dalrilio.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.InsertDriveFile
import androidx.compose.material.icons.rounded.LocalOffer
import androidx.compose.material.icons.rounded.LocalShipping
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material.icons.rounded.Report
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material.icons.rounded.Unarchive
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.VpnKey
import androidx.compose.ui.graphics.vector.ImageVector

/** Les icônes de l'application, prises dans le jeu Material arrondi. */
object Icones {
    val spam: ImageVector get() = Icons.Rounded.Report
    val sourdine: ImageVector get() = Icons.Rounded.NotificationsOff
    val copier: ImageVector get() = Icons.Rounded.ContentCopy
    val video: ImageVector get() = Icons.Rounded.VideoLibrary
    val tiroir: ImageVector get() = Icons.Rounded.Menu
    /**
     * The auto-mirrored arrow is flipped horizontally in right-to-left layouts, so it keeps
     * pointing toward the layout's start.
     */
    val retour: ImageVector get() = Icons.AutoMirrored.Rounded.ArrowBack
    val reorganiser: ImageVector get() = Icons.Rounded.SwapVert
    val photo: ImageVector get() = Icons.Rounded.PhotoCamera
    val images: ImageVector get() = Icons.Rounded.PhotoLibrary
    val horloge: ImageVector get() = Icons.Rounded.Schedule
    /**
     * Returns the same auto-mirrored back arrow as retour, so the two roles always look identical
     * and a change to one needs the same change to the other.
     */
    val fleche: ImageVector get() = Icons.AutoMirrored.Rounded.ArrowBack
    val fichier: ImageVector get() = Icons.Rounded.InsertDriveFile
    val etiquette: ImageVector get() = Icons.Rounded.LocalOffer
    val desarchiver: ImageVector get() = Icons.Rounded.Unarchive
    val colis: ImageVector get() = Icons.Rounded.LocalShipping
    val cle: ImageVector get() = Icons.Rounded.VpnKey
    /**
     * camera gives the video-camera glyph, while still photos use photo's PhotoCamera, so the two
     * roles stay visually distinct.
     */
    val camera: ImageVector get() = Icons.Rounded.Videocam
    val calendrier: ImageVector get() = Icons.Rounded.CalendarMonth
    val bloquer: ImageVector get() = Icons.Rounded.Block
    val billets: ImageVector get() = Icons.Rounded.Payments
    val archive: ImageVector get() = Icons.Rounded.Archive
}
