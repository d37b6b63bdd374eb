package ca.dalrilio.android.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ca.dalrilio.android.Service
import dev.chrisbanes.haze.HazeState

// This file holds one part of the App screen body: the rail, the list pane,
// the settings pane and the connection pane, laid out side by side. The rest
// of the screen is declared elsewhere. Helpers used here, declared elsewhere:
//   aller(ecransEtat: MutableState<List<Ecran>>, ecran: Ecran)
//   ouvrirReglages(reglagesEtat: MutableState<SectionReglages?>, ecransEtat: MutableState<List<Ecran>>, reglages: SectionReglages)
//   choisirVue(bien, vueEtat, listeEtat, ecransEtat, selectionEtat, vue: Vue)
//   retour(bien, ecransEtat, selectionEtat)
//   VoletVide()
@Composable
private fun appContenu(
    connecte: Boolean,
    ecran: Ecran,
    plein: Boolean,
    bien: Boolean,
    vueEtat: MutableState<Vue>,
    listeEtat: MutableState<*>,
    ecransEtat: MutableState<List<Ecran>>,
    selectionEtat: MutableState<String?>,
    reglagesEtat: MutableState<SectionReglages?>,
    activity: Activity?,
    liste: @Composable () -> Unit,
    largeur: Int,
    hazeState: HazeState,
) {
    Row(Modifier.fillMaxSize()) {
        // The rail is hidden when not connected, during any connection flow, and in full-screen
        // mode.
        if (connecte && ecran !is Ecran.Connexion && !plein) {
            Rail(
                vue = vueEtat.value,
                surReglages = ecran == Ecran.Reglages || ecran == Ecran.Serveur,
                surVue = remember(bien) {
                    { v: Vue -> choisirVue(bien, vueEtat, listeEtat, ecransEtat, selectionEtat, v) }
                },
                surAccueil = remember(ecran) {
                    {
                        // The callback is remembered per ecran because it reads it. When Reglages
                        // is already showing, it does nothing, so the open section is kept.
                        // Otherwise it clears the section and sets the stack to Liste then
                        // Reglages, so going back lands on the list.
                        if (ecran != Ecran.Reglages) {
                            reglagesEtat.value = null
                            ecransEtat.value = listOf(Ecran.Liste, Ecran.Reglages)
                        }
                    }
                },
            )
        }
        // Takes all the width the rail leaves, or the full width when there is no rail.
        Box(Modifier.weight(1f).fillMaxHeight()) {
            if (ecran == Ecran.Liste) {
                val selection = selectionEtat.value
                if (bien) {
                    Box(Modifier.fillMaxSize()) {
                        // The list pane takes 40% of largeur, held to 320–380 dp: 1000 gives 380,
                        // 900 gives 360, 700 gives 320.
                        val largeurListe = (largeur * 0.4f).coerceIn(320f, 380f).dp
                        val mood = if (selection != null) moodDeConv(selection) else null
                        // Mood backdrop spanning both panes, used as a blur source
                        if (mood != null) {
                            // The 1 dp added to the list width matches the default VerticalDivider
                            // thickness that sits between the two panes.
                            Box(
                                Modifier
                                    .matchParentSize()
                                    .fondMood(mood, P.clair, 1.dp + largeurListe)
                                    .sourceFlou(hazeState, "mood", 0.5f),
                            )
                        }
                        Row(Modifier.fillMaxSize()) {
                            Box(
                                Modifier
                                    .width(largeurListe)
                                    .fillMaxHeight(),
                            ) {
                                liste()
                            }
                            VerticalDivider(color = P.traitFin)
                            // With a mood, the pane stays transparent so the backdrop drawn behind
                            // both panes shows through. Without one, it gets the plain thread
                            // colour.
                            Box(
                                Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .clipToBounds()
                                    .background(if (mood != null) Color.Transparent else P.fil),
                            ) {
                                // With no selection, the right pane shows the empty placeholder.
                                selection?.let {
                                    // Keying on the selection makes a new conversation start a
                                    // fresh Fil with its own state and remembered callbacks,
                                    // instead of reusing those of the previous one.
                                    key(it) {
                                        Fil(
                                            activity = activity,
                                            selection = it,
                                            surRetour = remember { { selectionEtat.value = null } },
                                            demi = true,
                                            surOuvrir = remember { { _: String -> selectionEtat.value = null } },
                                            surReglages = remember { { ouvrirReglages(reglagesEtat, ecransEtat, SectionReglages.COMPTES) } },
                                        )
                                    }
                                } ?: VoletVide()
                            }
                        }
                    }
                } else {
                    // On a narrow layout, a selected conversation replaces the list. With no
                    // selection, the list shows.
                    selection?.let {
                        // Keying on the selection makes a new conversation start a fresh Fil with
                        // its own state and remembered callbacks, instead of reusing those of the
                        // previous one.
                        key(it) {
                            Fil(
                                activity = activity,
                                selection = it,
                                surRetour = remember { { selectionEtat.value = null } },
                                surOuvrir = remember { { _: String -> selectionEtat.value = null } },
                                surReglages = remember { { ouvrirReglages(reglagesEtat, ecransEtat, SectionReglages.COMPTES) } },
                            )
                        }
                    } ?: liste()
                }
            } else if (ecran == Ecran.Reglages) {
                Reglages(
                    surRetour = remember(bien) { { retour(bien, ecransEtat, selectionEtat) } },
                    surConnexion = remember { { s: Service, p: String -> aller(ecransEtat, Ecran.Connexion(s, p)) } },
                    surDecouvrir = remember { { aller(ecransEtat, Ecran.Serveur) } },
                    section = reglagesEtat.value,
                    surSection = remember { { r: SectionReglages? -> reglagesEtat.value = r } },
                    surOuvrir = remember {
                        { id: String ->
                            ecransEtat.value = listOf(Ecran.Liste)
                            // The stack is reset to the list alone before the selection is set, so
                            // the chosen conversation opens from the list screen.
                            selectionEtat.value = id
                        }
                    },
                )
            } else if (ecran == Ecran.Serveur) {
                ServeurDalrilio(
                    surRetour = remember(bien) { { retour(bien, ecransEtat, selectionEtat) } },
                )
            } else if (ecran is Ecran.Connexion) {
                if (ecran.service == Service.TELEGRAM) {
                    AssociationTelegram(
                        surFerme = remember(bien) { { retour(bien, ecransEtat, selectionEtat) } },
                    )
                } else if (ecran.service == Service.BLUESKY) {
                    AssociationBluesky(
                        surFerme = remember(bien) { { retour(bien, ecransEtat, selectionEtat) } },
                    )
                } else if (ecran.service == Service.DISCORD) {
                    AssociationDiscord(
                        surFerme = remember(bien) { { retour(bien, ecransEtat, selectionEtat) } },
                    )
                } else if (ecran.service == Service.WHATSAPP || ecran.service == Service.SIGNAL) {
                    // WhatsApp and Signal share one pairing screen. Unlike the three above, it
                    // also gets the platform.
                    Association(
                        ecran.service,
                        ecran.plateforme,
                        surFerme = remember(bien) { { retour(bien, ecransEtat, selectionEtat) } },
                    )
                } else {
                    // Any other service uses the generic connection screen.
                    Connexion(
                        ecran.service,
                        ecran.plateforme,
                        surFerme = remember(bien) { { retour(bien, ecransEtat, selectionEtat) } },
                    )
                }
            }
        }
    }
}
