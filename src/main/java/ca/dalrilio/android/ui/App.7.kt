package ca.dalrilio.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import ca.dalrilio.android.ContactTrouve
import ca.dalrilio.android.Contacts
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Service

/**
 * Personnes à pont des résultats meta, sans celles déjà présentes dans [tel]. À la recherche
 * (avecConvs), tous les ponts ; à l'accueil, sans celles qui ont déjà une conversation, et les
 * 8 premiers seulement.
 */
private fun personnesPonts(tel: List<ContactTrouve>, avecConvs: Boolean): List<Pair<String, String>> {
    val telCles = tel.map { it.cle }.toSet()
    val resultats = Depot.resultatsMeta.filter { (id, _) ->
        if (!avecConvs && Depot.conv(id) != null) return@filter false
        if (Service.de(id) == Service.GOOGLE) {
            // Google ids fall back to themselves when no number is known.
            val adresse = Depot.numerosContacts[id] ?: id
            if (Contacts.cleDe(adresse) in telCles) return@filter false
        }
        true
    }
    return if (avecConvs) resultats else resultats.take(8)
}

/**
 * Tirer vers le bas en haut de la liste ouvre la recherche ([surOuvrir]) ; quand la recherche
 * est ouverte et vide, glisser vers le haut la ferme ([surFermer]). Les compteurs et le blocage
 * sont remis à zéro à chaque fling.
 */
@Composable
private fun tirerPourChercher(
    estOuverte: Boolean,
    estVide: Boolean,
    surOuvrir: () -> Unit,
    surFermer: () -> Unit,
): NestedScrollConnection {
    val density = LocalDensity.current
    val seuilOuvrir = with(density) { 56.dp.toPx() }
    val seuilFermer = with(density) { 24.dp.toPx() }
    val haptique = LocalHapticFeedback.current
    // The remembered connection is rebuilt only when thresholds or haptics change, so it reads
    // these values through state to always see the latest ones.
    val estOuverteDelegate = rememberUpdatedState(estOuverte)
    val estVideDelegate = rememberUpdatedState(estVide)
    val surOuvrirDelegate = rememberUpdatedState(surOuvrir)
    val surFermerDelegate = rememberUpdatedState(surFermer)
    return remember(seuilOuvrir, seuilFermer, haptique) {
        object : NestedScrollConnection {
            var tire = 0f
            var bloque = false // empêche de rouvrir avant le prochain fling
            var descendu = 0f

            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // Only finger drags count, not fling scrolling.
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                // Nothing consumed means the list is already at its top, so only that leftover
                // pull counts toward opening; any scroll the list takes blocks opening until the
                // next fling.
                if (consumed.y == 0f) {
                    if (available.y > 0f && !bloque && !estOuverteDelegate.value &&
                        (tire + available.y).also { tire = it } > seuilOuvrir
                    ) {
                        tire = 0f
                        // Stops a second open in the same gesture.
                        bloque = true
                        haptique.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
                        surOuvrirDelegate.value()
                    }
                } else {
                    bloque = true
                    tire = 0f
                }
                return Offset.Zero
            }

            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                if (available.y < 0) {
                    tire = 0f
                    if (estOuverteDelegate.value && estVideDelegate.value &&
                        (descendu - available.y).also { descendu = it } > seuilFermer
                    ) {
                        descendu = 0f
                        surFermerDelegate.value()
                    }
                } else {
                    descendu = 0f
                }
                return Offset.Zero
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                tire = 0f
                descendu = 0f
                bloque = false
                return Velocity.Zero
            }
        }
    }
}
