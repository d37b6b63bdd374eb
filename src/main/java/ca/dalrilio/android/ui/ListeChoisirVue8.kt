/*
 * Binds volets and the vueState, espaceGroupes, pile and ouverte states to choisirVue, so the list
 * can call it with only a Vue.
 */
package ca.dalrilio.android.ui

import androidx.compose.runtime.MutableState

internal class ListeChoisirVue8(
    private val volets: Boolean,
    private val vueState: MutableState<Vue>,
    private val espaceGroupes: MutableState<String?>,
    private val pile: MutableState<List<Ecran>>,
    private val ouverte: MutableState<String?>,
) : (Vue) -> Unit {
    /**
     * Repeated calls share the same captured states.
     */
    override operator fun invoke(it: Vue) = choisirVue(volets, this.vueState, this.espaceGroupes, this.pile, this.ouverte, it)
}
