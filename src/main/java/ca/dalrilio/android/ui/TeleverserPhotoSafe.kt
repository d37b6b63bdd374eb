package ca.dalrilio.android.ui

import ca.dalrilio.android.Depot
import java.io.File

/**
 * Téléverse la photo perso et rend le résultat du dépôt, ou null si le téléversement a échoué.
 */
internal fun televerserPhotoSafe(choisie: String): String? =
    runCatching { Depot.televerserPhotoPerso(File(choisie)) }.getOrNull()
