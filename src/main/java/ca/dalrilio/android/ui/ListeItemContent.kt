/*
 * Renders one lazy-list row by index and is meant to be passed as the item content lambda
 * alongside its items list. Each call looks up items[i] and may draw a divider marking the end of
 * the head section. It then draws either a group row tied to the shared groupeOuvert state or a
 * swipeable conversation row. Callbacks are built with remember, so recompositions reuse them
 * while their keys stay equal.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ca.dalrilio.android.Depot
import ca.dalrilio.android.GroupeAuto
import ca.dalrilio.android.LigneBoite

import kotlinx.coroutines.CoroutineScope

/** Contenu d'un item : séparateur de tête puis rangée (conversation ou regroupement), dans une colonne. */
class ListeItemContent(
    private val items: List<LigneBoite>,
    private val nbTete: Int,
    private val reorg: Boolean,
    private val ouvrir: (String) -> Unit,
    private val retiree: (String) -> Unit,
    private val portee: CoroutineScope,
    private val vue: Vue,
    private val groupeOuvert: MutableState<GroupeAuto?>,
    private val barreMessages: SnackbarHostState,
    private val choisie: String?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items, so the caller's item count has to match items.size.
        val boite = items[i]
        Column(
            Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The divider sits above the first item past the head section: with nbTete = 3 it
            // appears before index 3, and with nbTete = 0 it never appears.
            if (nbTete > 0 && i == nbTete) {
                HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = P.traitFin)
            }
            when (boite) {
                is LigneBoite.Rangee -> {
                    val groupe = boite.groupe
                    val membres = boite.membres
                    // Keyed on the row, so the callback is rebuilt only when this group row
                    // changes.
                    val aBasculer = remember(boite) { ListeOuvrirGroupe(boite, groupeOuvert) }
                    RangeeGroupe(groupe, membres, aBasculer)
                }
                else -> {
                    // Any row that is not a Rangee is cast to Conversation, and another subtype
                    // would throw ClassCastException here.
                    val c = (boite as LigneBoite.Conversation).conv
                    // Boutons offerts hors réorganisation, pour une conversation connue du dépôt.
                    val nonLuxe = !reorg && Depot.conv(c.id) != null
                    val aOuvrir = remember(ouvrir, c) { ListeOuvrirConv(ouvrir, c) }
                    val aPorter = remember(portee) { annoncerReference(portee, barreMessages) }
                    RangeeGlissable(
                        c,
                        actif = nonLuxe,
                        ouvrir = aOuvrir,
                        retiree = retiree,
                        annoncer = aPorter,
                        dansArchives = vue == Vue.Archives,
                        contenu = { ListeConvItem(c, choisie, i, nbTete, vue, reorg, retiree, ouvrir) },
                    )
                }
            }
        }
    }
}
