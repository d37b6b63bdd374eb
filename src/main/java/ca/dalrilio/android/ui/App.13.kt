package ca.dalrilio.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ca.dalrilio.android.ChoixNouveau
import ca.dalrilio.android.GroupeAuto
import ca.dalrilio.android.Service

// Small state setters, flag and action readers, and the callback that passes a service and its key on.
private fun accueilAppel(onService: (service: Service, cle: String) -> Unit, service: Service) =
    onService(service, service.cle)

/**
 * The list is replaced as a whole. Compose sees a change when a new value is assigned, not when
 * the list it already holds is altered.
 */
private fun setEcrans(target: MutableState<List<Ecran>>, value: List<Ecran>) { target.value = value }

private fun setVue(target: MutableState<Vue>, value: Vue) { target.value = value }
private fun setRecherche(target: MutableState<String>, value: String) { target.value = value }
private fun setReglages(target: MutableState<SectionReglages>, value: SectionReglages) {
    target.value = value
}
private fun setSaisie(target: MutableState<String>, value: String) { target.value = value }
internal fun setFiltreListe(target: MutableState<String>, value: String) { target.value = value }
internal fun setGroupe(target: MutableState<GroupeAuto>, value: GroupeAuto) { target.value = value }
/**
 * Only reads the current value; nothing is cached, so each call sees the latest flag.
 */
private fun readFlagA(target: State<Boolean>): Boolean = target.value
private fun readFlagB(target: State<Boolean>): Boolean = target.value
/**
 * Returns the stored lambda without calling it, so the caller decides when, and whether, the
 * action runs.
 */
private fun readActionA(target: State<() -> Unit>): () -> Unit = target.value
private fun readActionB(target: State<() -> Unit>): () -> Unit = target.value

private fun setTitreNouveau(target: MutableState<String>, value: String) { target.value = value }
private fun setChoix(target: MutableState<ChoixNouveau>, value: ChoixNouveau) {
    target.value = value
}
private fun setCorps(target: MutableState<String>, value: String) { target.value = value }
