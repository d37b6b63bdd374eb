/*
 * Packages a call to choisirVue as a (Vue) -> Unit value, holding volets and the vueState,
 * espaceGroupes, pile and ouverte states until a view is picked.
 */
package ca.dalrilio.android.ui

import androidx.compose.runtime.MutableState

internal class AppChoisirVue6(
    private val volets: Boolean,
    private val vueState: MutableState<Vue>,
    private val espaceGroupes: MutableState<String?>,
    private val pile: MutableState<List<Ecran>>,
    private val ouverte: MutableState<String?>,
) : (Vue) -> Unit {
    /**
     * Every pick reuses the same captured state objects.
     */
    override operator fun invoke(it: Vue) = choisirVue(volets, this.vueState, this.espaceGroupes, this.pile, this.ouverte, it)
}
