package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Marges tirees de `m`, dont on ne garde que le haut (`haut`), le bas (`bas`)
 * et les cotes (`cotes`) demandes.
 *
 * `plusHaut` / `plusBas` / `plusCotes` ajoutent un espace fixe a chaque bord,
 * que la marge de `m` y soit gardee ou non.
 */
class MargesPartielles(
    private val m: PaddingValues,
    private val haut: Boolean,
    private val bas: Boolean,
    private val plusHaut: Dp = 0.dp,
    private val plusBas: Dp = 0.dp,
    private val plusCotes: Dp = 0.dp,
    private val cotes: Boolean = true,
) : PaddingValues {
    /**
     * The kept margin of `m` and the fixed extra add up. With `haut` false and `plusHaut` 8dp, the
     * top is exactly 8dp.
     */
    override fun calculateTopPadding() =
        (if (haut) m.calculateTopPadding() else 0.dp) + plusHaut
    override fun calculateBottomPadding() =
        (if (bas) m.calculateBottomPadding() else 0.dp) + plusBas
    /**
     * `plusCotes` goes to both left and right. The sides taken from `m` follow the given layout
     * direction.
     */
    override fun calculateLeftPadding(layoutDirection: LayoutDirection) =
        (if (cotes) m.calculateLeftPadding(layoutDirection) else 0.dp) + plusCotes
    override fun calculateRightPadding(layoutDirection: LayoutDirection) =
        (if (cotes) m.calculateRightPadding(layoutDirection) else 0.dp) + plusCotes
}
