/*
 * Holds five fixed avatar composables that take no parameters. Three pass a name and a Service to
 * AvatarAvecLogo, and two draw AvatarMoi at 36 dp. Each is a val of an object, so it is built once
 * and shared by every caller.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ca.dalrilio.android.Marques
import ca.dalrilio.android.Service

// Avatar variants, kept as shared instances
object ComposableSingletonsMonAvatar {
    internal val `lambda$1078794342`: @Composable () -> Unit = {
      AvatarAvecLogo("google", Service.GOOGLE)
    }
    internal val `lambda$_184895281`: @Composable () -> Unit = {
      AvatarAvecLogo("messenger", Service.MESSENGER)
    }
    internal val `lambda$_421513106`: @Composable () -> Unit = {
      AvatarAvecLogo("instagram", Service.INSTAGRAM)
    }
    // Own avatar from file when one is set, generic account icon otherwise
    internal val `lambda$_658130931`: @Composable () -> Unit = {
      if (Marques.avatarFichier != null) {
        // Marques.avatarFichier is read each time this lambda runs, so the branch follows its
        // value at that moment.
        AvatarMoi(36.dp, "fichier")
      } else {
        // The fallback icon has a null content description and is sized to 26 dp, smaller than the
        // 36 dp avatars.
        Icon(Icons.Filled.AccountCircle, null, Modifier.size(26.dp), tint = P.icone)
      }
    }
    internal val `lambda$_894748756`: @Composable () -> Unit = {
      AvatarMoi(36.dp, "initiale")
    }
}
