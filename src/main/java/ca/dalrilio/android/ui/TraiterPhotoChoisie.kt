package ca.dalrilio.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import ca.dalrilio.android.t
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Après le choix d'une photo : recadrage hors du fil UI, puis mise à jour de la photo,
 * ou message si l'image est illisible.
 */
internal suspend fun traiterPhotoChoisie(
    ctx: Context,
    uri: Uri,
    photo: MutableState<String>,
    dire: (Context, String) -> Unit
) {
    // Cropping runs on the IO dispatcher. Any exception becomes null, so this call never throws.
    val recadree = withContext(Dispatchers.IO) { recadrerPhotoSafe(ctx, uri) }
    if (recadree != null) {
        photo.value = recadree.path
    } else {
        dire(ctx, t("Image illisible"))
    }
}
