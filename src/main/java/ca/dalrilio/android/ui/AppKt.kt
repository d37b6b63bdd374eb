package ca.dalrilio.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ca.dalrilio.android.Prive
import ca.dalrilio.android.Service

private fun getEcrans(state: MutableState<List<Ecran>>): List<Ecran> = state.value

private fun getVue(state: MutableState<Vue>): Vue = state.value

private fun getChoix(state: MutableState<String?>): String? = state.value

private fun aller(ecransState: MutableState<List<Ecran>>, ecran: Ecran) {
    // The + operator builds a new list, so a new value is assigned to the state rather than the
    // existing list being changed.
    setEcrans(ecransState,getEcrans(ecransState) + ecran)
}

private fun getReglages(state: MutableState<SectionReglages>): SectionReglages = state.value

/** Note la section de réglages choisie puis empile l'écran des réglages. */
internal fun ouvrirReglages(reglagesState: MutableState<SectionReglages>, ecransState: MutableState<List<Ecran>>, reglages: SectionReglages) {
    // The section is stored first, so it is already set when the settings screen is pushed.
    setReglages(reglagesState,reglages)
    aller(ecransState,Ecran.Reglages)
}

internal fun retour(retenir: Boolean, ecransState: MutableState<List<Ecran>>, choixState: MutableState<String?>) {
    // Pop the top screen while more than one is stacked, so the root screen is never removed. At
    // the root, a second back press clears the current choice instead, unless retenir keeps it.
    if (getEcrans(ecransState).size > 1) setEcrans(ecransState,getEcrans(ecransState).dropLast(1)) else if (getChoix(choixState) != null && !retenir) setChoix(choixState,null)
}

private fun getVerrouille(state: MutableState<Boolean>): Boolean = state.value

private fun setVerrouille(state: MutableState<Boolean>, valeur: Boolean) {
    state.value = valeur
}

private fun getTitre(state: MutableState<String?>): String? = state.value

/** Change de vue et repart de l'écran liste ; le choix n'est gardé que si `retenir`. */
internal fun choisirVue(retenir: Boolean, vueState: MutableState<Vue>, titreState: MutableState<String?>, ecransState: MutableState<List<Ecran>>, choixState: MutableState<String?>, vue: Vue) {
    setVue(vueState,vue)
    // The title is cleared so a title from the previous view is not shown on the new one.
    setTitre(titreState,null)
    // The stack is reset to a single Liste screen, which drops any screens pushed under the
    // previous view.
    setEcrans(ecransState,listOf(Ecran.Liste))
    if (!retenir) setChoix(choixState,null)
}

/** Contenu de l'app : l'écran des groupes ou la liste, selon la vue choisie. */
@Composable
internal fun appContent(avecChoix: Boolean, compact: Boolean, verrouillable: Boolean, vueState: MutableState<Vue>, choixState: MutableState<String?>, titreState: MutableState<String?>, ecransState: MutableState<List<Ecran>>, reglagesState: MutableState<SectionReglages>, verrouState: MutableState<Boolean>) { if (getVue(vueState) == Vue.Groupes) { Groupes(if (avecChoix) getChoix(choixState) else null, compact, getTitre(titreState), { setTitre(titreState,it) }, { setChoix(choixState,it) }, { if (getChoix(choixState) == it) setChoix(choixState,null) }, remember(avecChoix) { { vue: Vue -> choisirVue(avecChoix,vueState,titreState,ecransState,choixState,vue) } }, remember { { reglages: SectionReglages -> ouvrirReglages(reglagesState,ecransState,reglages) } }) } else Liste(getVue(vueState),if (avecChoix) getChoix(choixState) else null,compact,{ setChoix(choixState,it) },{ if (getChoix(choixState) == it) setChoix(choixState,null) }, remember(avecChoix) { { vue: Vue -> choisirVue(avecChoix,vueState,titreState,ecransState,choixState,vue) } }, remember { { reglages: SectionReglages -> ouvrirReglages(reglagesState,ecransState,reglages) } },if (verrouillable) ({ Prive.verrouiller() }) else null, { aller(ecransState,Ecran.Serveur) }, { s: Service, p: String -> aller(ecransState,Ecran.Connexion(s,p)) }, getVerrouille(verrouState), { setVerrouille(verrouState,true) }) }
