/*
 * Adds swipe actions to conversation rows and provides the settings picker that chooses them.
 * RangeeGlissable reads the action set for each direction from Gestes and wraps the row in a
 * SwipeToDismissBox. When a swipe completes, it passes that direction's action to agir, which
 * archives, opens the delete confirmation, opens the reply or does nothing, and always resets the
 * row. apparence supplies the colour, icon and tint used both behind a swiped row and in the
 * ChoixGestes picker cells. Both composables call Gestes.charger inside remember before they read
 * droite and gauche.
 */
package ca.dalrilio.android.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.ActionGeste
import ca.dalrilio.android.Conv
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Gestes
import ca.dalrilio.android.peutArchiver
import ca.dalrilio.android.peutSupprimer
import ca.dalrilio.android.refusArchiverSupprimer
import ca.dalrilio.android.t
import ca.dalrilio.android.texteSuppression
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Balayages d'une conversation de la liste.
// Vue « Archives » : l'action archiver ramène dans la liste des
// conversations, pas dans les archives.

/** Enveloppe une rangée pour la rendre glissable si les gestes sont actifs. */
@Composable
fun RangeeGlissable(
    c: Conv,
    actif: Boolean,
    ouvrir: () -> Unit,
    retiree: (String) -> Unit,
    annoncer: (String, (() -> Unit)?) -> Unit,
    dansArchives: Boolean = false,
    contenu: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // Gestes.charger sits inside remember, so it runs on the first composition of this call site.
    // It must run before droite and gauche are read. Its result is discarded.
    remember { Gestes.charger(context) }
    val droite = Gestes.droite
    val gauche = Gestes.gauche
    // With gestures off, or both directions set to RIEN, the row is drawn as is. No swipe state,
    // effects or dialog are created.
    if (!actif || (droite == ActionGeste.RIEN && gauche == ActionGeste.RIEN)) {
        contenu()
        return
    }

    val scope = rememberCoroutineScope()
    val feedback = LocalHapticFeedback.current
    val density = LocalDensity.current
    // agir sets this flag for SUPPRIMER. It shows ConfirmerSuppression below the box, and the
    // dialog's fermer callback clears it.
    val dialogueOuvert = remember { mutableStateOf(false) }

    // Seuil de déclenchement : 38 % de la largeur.
    val etat = remember(c.id, dansArchives) {
        // The state is keyed on c.id and dansArchives, so another conversation or a change of view
        // gets fresh state. Threshold example: on a 400 px row the drag must reach 152 px (400 ×
        // 0.38) to commit.
        SwipeToDismissBoxState(
            initialValue = SwipeToDismissBoxValue.Settled,
            density = density,
            positionalThreshold = { total -> total * 0.38f },
        )
    }

    // Mémorise si le geste a réellement balayé (direction non-nulle),
    // même après le retour visuel à Settled (annulation).
    val aGlisse = remember(c.id, dansArchives) { mutableStateOf(false) }

    // Once dismissDirection leaves Settled, aGlisse stays true even if the row springs back. Only
    // onDismiss clears it.
    LaunchedEffect(etat) {
        snapshotFlow { etat.dismissDirection }.collect { dir ->
            if (dir != SwipeToDismissBoxValue.Settled) aGlisse.value = true
        }
    }
    // Vibre quand le geste franchit le seuil ; le quitter ne vibre pas.
    LaunchedEffect(etat) {
        // targetValue turns non-Settled when the drag crosses the threshold, giving one haptic
        // tick. Falling back to Settled emits Settled, which does not vibrate.
        snapshotFlow { etat.targetValue }.collect { vise ->
            if (vise != SwipeToDismissBoxValue.Settled) {
                feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
        }
    }

    SwipeToDismissBox(
        state = etat,
        backgroundContent = {
            val direction = etat.dismissDirection
            val geste = when (direction) {
                // StartToEnd shows the right-swipe action and EndToStart the left-swipe one.
                // Settled gives null, so nothing is drawn behind the row.
                SwipeToDismissBoxValue.StartToEnd -> droite
                SwipeToDismissBoxValue.EndToStart -> gauche
                else -> null
            }
            val decalage = kotlin.math.abs(runCatching { etat.requireOffset() }.getOrDefault(0f))
            val escenlace by animateFloatAsState(
                targetValue = if (etat.targetValue != SwipeToDismissBoxValue.Settled) 1.2f else 1f,
                animationSpec = if (P.sec) snap() else spring(),
                label = "echelle",
            )
            // Quand l'élément est relâché et recentré (Settled),
            // on n'affiche rien et on laisse la transparence.
            if (geste != null && geste != ActionGeste.RIEN && decalage > 0f) {
                // The background is drawn only for a real action with a positive offset.
                // possible() only greys the colours, so a refused action still shows its icon.
                val versLaDroite = direction == SwipeToDismissBoxValue.StartToEnd
                val (fond, icone, teinte) = apparence(
                    geste, dansArchives, possible(geste, c),
                )
                // Glisse vers la droite : le fond éclos depuis la gauche,
                // l'icône ancrée à gauche ; vers la gauche : l'inverse.
                // Le fond grandit depuis le bord d'ancrage avec le décalage.
                val largeur = with(density) { decalage.toDp() }
                // The outer box pins the coloured strip to the edge the drag started from. The
                // strip's width tracks the offset: 96 px at density 2 gives 48 dp.
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = if (versLaDroite) Alignment.CenterStart
                    else Alignment.CenterEnd,
                ) {
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .width(largeur)
                            .padding(vertical = 2.dp)
                            .clip(forme(12.dp))
                            .background(fond),
                        contentAlignment = if (versLaDroite) Alignment.CenterStart
                        else Alignment.CenterEnd,
                    ) {
                        // Unbounded wrapContentWidth keeps the 72 dp icon slot at full size even
                        // while the strip is narrower. The slot stays anchored to the start or end
                        // edge, so the icon does not squeeze.
                        Box(
                            Modifier
                                .wrapContentWidth(
                                    if (versLaDroite) Alignment.Start else Alignment.End,
                                    unbounded = true,
                                )
                                .width(72.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                icone,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(26.dp)
                                    .graphicsLayer {
                                        // The scale is 1.2 while the target is past the threshold
                                        // and 1 otherwise. It jumps at once when P.sec is set and
                                        // springs otherwise. Setting it in graphicsLayer scales
                                        // the icon without a new layout.
                                        scaleX = escenlace
                                        scaleY = escenlace
                                    },
                                tint = teinte,
                            )
                        }
                    }
                }
            }
        },
        enableDismissFromStartToEnd = droite != ActionGeste.RIEN,
        enableDismissFromEndToStart = gauche != ActionGeste.RIEN,
        onDismiss = { vers ->
            // N'agir que si le geste a réellement balayé ; sinon, remettre
            // l'élément en place.
            if (aGlisse.value) {
                // Clearing the flag first makes the next gesture start from false.
                aGlisse.value = false
                when (vers) {
                    // The committed direction selects which configured action agir receives.
                    SwipeToDismissBoxValue.StartToEnd ->
                        agir(c, ouvrir, annoncer, dansArchives, retiree, scope, etat, dialogueOuvert, droite)
                    SwipeToDismissBoxValue.EndToStart ->
                        agir(c, ouvrir, annoncer, dansArchives, retiree, scope, etat, dialogueOuvert, gauche)
                    // A Settled dismissal does nothing here and does not reset the row.
                    SwipeToDismissBoxValue.Settled -> Unit
                }
            } else {
                // A dismissal with no recorded swipe direction only springs the row back to rest.
                remettre(scope, etat)
            }
        },
        content = { contenu() },
    )
    // The dialog is composed after the swipe box, so it is independent of the row's offset.
    if (dialogueOuvert.value) {
        ConfirmerSuppression(c, { dialogueOuvert.value = false }, retiree)
    }
}

// Remet l'élément en position de repos.
private fun remettre(scope: CoroutineScope, etat: SwipeToDismissBoxState) {
    // reset is a suspend call, so it runs in the row's coroutine scope and animates the state back
    // to Settled.
    scope.launch { etat.reset() }
}

// Exécute l'action associée au geste, puis remet l'élément en place.
// Supprimer passe par une confirmation ; Répondre ouvre la discussion.
private fun agir(
    conv: Conv,
    ouvrir: () -> Unit,
    annoncer: (String, (() -> Unit)?) -> Unit,
    dansArchives: Boolean,
    retiree: (String) -> Unit,
    scope: CoroutineScope,
    etat: SwipeToDismissBoxState,
    confirmation: MutableState<Boolean>,
    geste: ActionGeste,
) {
    // Every branch ends with remettre, so the row returns to rest whatever happens. Taking the row
    // out of the list is left to retiree.
    when (geste) {
        ActionGeste.ARCHIVER -> {
            // A refused archive still reaches this point because the swipe itself was allowed. The
            // refusal text falls back to an empty string when absent.
            if (!conv.peutArchiver) {
                // Le balayage est accepté (pas Settled) mais l'action est
                // refusée : annoncer pour que ce ne soit pas silencieux.
                annoncer(conv.refusArchiverSupprimer ?: "", null)
            } else {
                // The second argument is the target state. In the list view (dansArchives false)
                // this calls archiver(id, true), and the undo calls archiver(id, false). In the
                // Archives view the two are swapped.
                Depot.archiver(conv.id, !dansArchives)
                retiree(conv.id)
                annoncer(
                    t(
                        if (dansArchives) "Conversation désarchivée"
                        else "Conversation archivée",
                    ),
                ) { Depot.archiver(conv.id, dansArchives) }
            }
            remettre(scope, etat)
        }
        // Deletion is not done here. Setting the flag opens the confirmation dialog, which
        // performs it.
        ActionGeste.SUPPRIMER -> {
            if (!conv.peutSupprimer) {
                annoncer(conv.refusArchiverSupprimer ?: "", null)
            } else {
                confirmation.value = true
            }
            remettre(scope, etat)
        }
        ActionGeste.RIEN -> remettre(scope, etat)
        ActionGeste.REPONDRE -> {
            // The conversation id is stored in Gestes.clavierPour before ouvrir is called.
            Gestes.clavierPour = conv.id
            ouvrir()
            remettre(scope, etat)
        }
    }
}
/**
 * Only archive and delete depend on the conversation's flags. REPONDRE and RIEN always count as
 * possible.
 */
private fun possible(a: ActionGeste, c: Conv): Boolean = when (a) {
    ActionGeste.ARCHIVER -> c.peutArchiver
    ActionGeste.SUPPRIMER -> c.peutSupprimer
    else -> true
}

/**
 * This is an exhaustive when over the four actions, with each label passed through t.
 */
private fun nomGeste(a: ActionGeste): String = when (a) {
    ActionGeste.ARCHIVER -> t("Archiver")
    ActionGeste.SUPPRIMER -> t("Supprimer")
    ActionGeste.RIEN -> t("Rien")
    ActionGeste.REPONDRE -> t("Répondre")
}

@Composable
private fun ConfirmerSuppression(
    conv: Conv,
    fermer: () -> Unit,
    retiree: (String) -> Unit,
) {
    // Confirm closes the dialog, then deletes through Depot and reports the id to retiree. Dismiss
    // and an outside tap only close it.
    AlertDialog(
        onDismissRequest = fermer,
        containerColor = P.menu,
        title = { Text(t("Supprimer la conversation")) },
        text = { Text(conv.texteSuppression, color = P.texte) },
        confirmButton = {
            TextButton(
                onClick = {
                    fermer()
                    Depot.supprimer(conv.id)
                    retiree(conv.id)
                },
                shape = formeBouton,
            ) { Text(t("Supprimer"), color = P.danger) }
        },
        dismissButton = {
            TextButton(onClick = fermer, shape = formeBouton) {
                Text(t("Annuler"), color = P.accentTexte)
            }
        },
    )
}

// Les deux choix de gestes de la page des réglages : une rangée de
// cellules-actions dans l'ovale partagé. La cellule armée se marque par un remplissage très léger et un texte plus ferme.
@Composable
fun ChoixGestes() {
    val context = LocalContext.current
    // This is the same one-time load as in RangeeGlissable, so the picker shows the stored
    // choices.
    remember { Gestes.charger(context) }
    // Une rangée discrète avant chaque ovale de choix.
    Text(
        t("Glisser vers la droite"),
        color = P.textePale,
        fontSize = 13.sp,
    )
    val droite = Gestes.droite
    // Each picker gets the current value and the setter for its own direction.
    ChoixUnGeste(droite) { Gestes.choisirDroite(it) }
    Text(
        t("Glisser vers la gauche"),
        color = P.textePale,
        fontSize = 13.sp,
    )
    val gauche = Gestes.gauche
    ChoixUnGeste(gauche) { Gestes.choisirGauche(it) }
}

@Composable
private fun ChoixUnGeste(geste: ActionGeste, choisir: (ActionGeste) -> Unit) {
    Groupe {
        Row(
            Modifier.fillMaxWidth().padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One cell is built per ActionGeste entry, in declaration order. armee marks the cell
            // equal to the current choice.
            ActionGeste.entries.forEach { a ->
                val armee = a == geste
                // Chaque icône a sa pastille de couleur ; « Rien » garde un
                // rond transparent et une icône pâle.
                val (c, icone, teinte) = if (a == ActionGeste.RIEN) {
                    // RIEN gets its own triple because apparence would give it transparent
                    // colours. Its circle stays transparent below, so P.choisi is not drawn there.
                    Triple(P.choisi, Icons.Filled.Close, P.texteFort)
                } else {
                    // archivee false and possible true give the plain archive icon and the enabled
                    // colours.
                    apparence(a, false, true)
                }
                Column(
                    Modifier
                        .weight(1f)
                        .clip(forme(12.dp))
                        // Le remplissage très léger marque la cellule choisie.
                        .background(if (armee) P.choisi else Color.Transparent)
                        .clickable { choisir(a) }
                        .padding(vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // This is a 34 dp round chip behind a 20 dp icon. RIEN keeps a transparent
                    // chip and a pale tint.
                    Box(
                        Modifier
                            .size(34.dp)
                            .clip(formeRonde)
                            .background(
                                if (a == ActionGeste.RIEN) Color.Transparent else c,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            icone,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = if (a == ActionGeste.RIEN) P.textePale else teinte,
                        )
                    }
                    // Libellé du geste, sur une seule ligne.
                    Text(
                        nomGeste(a),
                        color = if (armee) P.texteFort else P.texte,
                        fontSize = 13.sp,
                        fontWeight = if (armee) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * The vector is built lazily on first use. autoMirror flips it in right-to-left layouts.
 */
private val iconeRepondre: ImageVector by lazy {
    ImageVector.Builder(
        name = "reply", defaultWidth = 24.dp, defaultHeight = 24.dp,
        viewportWidth = 24f, viewportHeight = 24f, autoMirror = true,
    ).addPath(
        pathData = addPathNodes(
            "M10,9V5l-7,7 7,7v-4.1c5,0 8.5,1.6 11,5.1 -1,-5 -4,-10 -11,-11z",
        ),
        fill = SolidColor(Color.Black),
    ).build()
}

// Fond, icône et teinte d'un geste. Une action impossible prend un fond
// gris de repli, dont la nuance suit le réglage EGA.
// Répondre : toujours l'ovale lié au palette (fond accentPlein,
// contraste surAccent) quel que soit le réglage EGA.
@Composable
private fun apparence(geste: ActionGeste, archivee: Boolean, possible: Boolean): Triple<Color, ImageVector, Color> {
    // This fallback grey colours archive or delete when the conversation refuses them, and its
    // shade changes with P.ega.
    val repli = Color(if (P.ega) 0xFF555555 else 0xFF8E8E93)
    return when (geste) {
        ActionGeste.ARCHIVER -> {
            val c = if (possible) P.succes else repli
            // The icon swaps to unarchive in the Archives view. The tint is black only when
            // archiving is possible and P.ega is on, and white otherwise.
            Triple(c, if (archivee) Icones.desarchiver else Icones.archive, if (possible && P.ega) Color.Black else Color.White)
        }
        ActionGeste.SUPPRIMER -> {
            // A refused delete keeps the trash icon but takes the fallback grey.
            val c = if (possible) P.danger else repli
            Triple(c, Icons.Filled.Delete, Color.White)
        }
        // Reply ignores both archivee and possible.
        ActionGeste.REPONDRE -> Triple(P.accentPlein, iconeRepondre, P.surAccent)
        else -> Triple(Color.Transparent, Icons.Filled.Close, Color.Transparent)
    }
}
