package ca.dalrilio.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ca.dalrilio.android.Conv

/** Une ligne de conversation dans la liste. */
@Composable
fun ListeConvItem(
    conv: Conv,
    choisie: String?,
    i: Int,
    nbTete: Int,
    vue: Vue,
    reorg: Boolean,
    retiree: (String) -> Unit,
    ouvrir: (String) -> Unit,
) {
    // A null choisie matches no row.
    val sel = conv.id == choisie
    // Les nbTete premières lignes sont en tête de liste.
    val haut = i < nbTete
    // Pas de swipe dans les vues d'un service.
    val swipe = vue !is Vue.DuService
    // Remembered per callback and conversation, so Rangee gets the same lambda across
    // recompositions until either changes.
    val ouvriConv = remember(ouvrir, conv) { ConvOpener(ouvrir, conv) }
    Rangee(
        conv = conv,
        sel = sel,
        haut = haut,
        swipe = swipe,
        reorg = reorg,
        retiree = retiree,
        ouvrir = ouvriConv,
    )
}
