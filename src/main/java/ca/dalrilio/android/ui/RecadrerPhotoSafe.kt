package ca.dalrilio.android.ui

import android.content.Context
import android.net.Uri
import ca.dalrilio.android.recadrerPhotoPerso
import java.io.File

/** Recadre la photo choisie pour un contact perso ; null si l'image n'a pas pu être traitée. */
internal fun recadrerPhotoSafe(ctx: Context, uri: Uri): File? =
    runCatching { recadrerPhotoPerso(ctx, uri) }.getOrNull()
