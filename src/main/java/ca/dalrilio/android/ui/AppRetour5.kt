package ca.dalrilio.android.ui

import androidx.compose.runtime.MutableState

internal class AppRetour5(
    private val volets: Boolean,
    private val pile: MutableState<List<Ecran>>,
    private val ouverte: MutableState<String?>,
) : () -> Unit {
    /**
     * Back action that forwards the captured stack and open state to retour.
     */
    override operator fun invoke() = retour(volets, this.pile, this.ouverte)
}
