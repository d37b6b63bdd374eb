/*
 * Drives the app's main area from a set of MutableState values: a list of Ecran used as a screen
 * stack, the Vue, the chosen conversation id, a title, a settings section and a lock flag. Small
 * helpers read and write these states. aller pushes a screen, retour pops one or clears the choice
 * at the root, and choisirVue resets the stack to the list. appContent shows Groupes or Liste and
 * turns their events into those helper calls. appContenu lays out an optional rail beside the pane
 * picked from the ecran it receives.
 */
package ca.dalrilio.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ca.dalrilio.android.Prive
import ca.dalrilio.android.Service
import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.Conv
import ca.dalrilio.android.Depot
import ca.dalrilio.android.MiseAJour
import ca.dalrilio.android.RegroupementAuto

internal fun getEcrans(state: MutableState<List<Ecran>>): List<Ecran> = state.value

internal fun getVue(state: MutableState<Vue>): Vue = state.value

internal fun getChoix(state: MutableState<String?>): String? = state.value

/**
 * Builds a new list with ecran appended rather than changing the old one, so the state gets a
 * fresh value; for example [Liste] plus Reglages becomes [Liste, Reglages], and retour later drops
 * Reglages again.
 */
private fun aller(ecransState: MutableState<List<Ecran>>, ecran: Ecran) {
    setEcrans(ecransState,getEcrans(ecransState) + ecran)
}

private fun getReglages(state: MutableState<SectionReglages?>): SectionReglages? = state.value

/** Note la section de réglages choisie puis empile l'écran des réglages. */
internal fun ouvrirReglages(reglagesState: MutableState<SectionReglages?>, ecransState: MutableState<List<Ecran>>, reglages: SectionReglages?) {
    setReglages(reglagesState,reglages)
    aller(ecransState,Ecran.Reglages)
}

/**
 * With more than one screen stacked, only the top one is dropped, e.g. [Liste, Reglages,
 * Connexion] becomes [Liste, Reglages]. At the root the chosen conversation is cleared instead,
 * unless retenir is true; appContenu passes bien here, so in the two-pane layout back never closes
 * the open thread. With a single or empty stack and no choice, nothing changes.
 */
internal fun retour(retenir: Boolean, ecransState: MutableState<List<Ecran>>, choixState: MutableState<String?>) {
    if (getEcrans(ecransState).size > 1) setEcrans(ecransState,getEcrans(ecransState).dropLast(1)) else if (getChoix(choixState) != null && !retenir) setChoix(choixState,null)
}

private fun getVerrouille(state: MutableState<Boolean>): Boolean = state.value

internal fun setVerrouille(state: MutableState<Boolean>, valeur: Boolean) {
    state.value = valeur
}

private fun getTitre(state: MutableState<String?>): String? = state.value

internal fun setTitre(state: MutableState<String?>, valeur: String?) { state.value = valeur }

/** Change de vue et repart de l'écran liste ; le choix n'est gardé que si `retenir`. */
internal fun choisirVue(retenir: Boolean, vueState: MutableState<Vue>, titreState: MutableState<String?>, ecransState: MutableState<List<Ecran>>, choixState: MutableState<String?>, vue: Vue) {
    setVue(vueState,vue)
    setTitre(titreState,null)
    // Replacing the whole stack discards any settings, server or connection screens pushed from
    // the previous view, so back from the new view goes straight to the root case in retour.
    setEcrans(ecransState,listOf(Ecran.Liste))
    if (!retenir) setChoix(choixState,null)
}

/** Contenu de l'app : l'écran des groupes ou la liste, selon la vue choisie. */
@Composable
internal fun appContent(avecChoix: Boolean, compact: Boolean, verrouillable: Boolean, vueState: MutableState<Vue>, choixState: MutableState<String?>, titreState: MutableState<String?>, ecransState: MutableState<List<Ecran>>, reglagesState: MutableState<SectionReglages?>, verrouState: MutableState<Boolean>) { if (getVue(vueState) == Vue.Groupes) { Groupes(if (avecChoix) getChoix(choixState) else null, compact, getTitre(titreState), { setTitre(titreState,it) }, { setChoix(choixState,it) }, { if (getChoix(choixState) == it) setChoix(choixState,null) }, remember(avecChoix) { { vue: Vue -> choisirVue(avecChoix,vueState,titreState,ecransState,choixState,vue) } }, remember { { reglages: SectionReglages -> ouvrirReglages(reglagesState,ecransState,reglages) } }) } else Liste(getVue(vueState),if (avecChoix) getChoix(choixState) else null,compact,{ setChoix(choixState,it) },{ if (getChoix(choixState) == it) setChoix(choixState,null) }, remember(avecChoix) { { vue: Vue -> choisirVue(avecChoix,vueState,titreState,ecransState,choixState,vue) } }, remember { { reglages: SectionReglages? -> ouvrirReglages(reglagesState,ecransState,reglages) } },if (verrouillable) ({ Prive.verrouiller() }) else null, { aller(ecransState,Ecran.Serveur) }, { s: Service, p: String -> aller(ecransState,Ecran.Connexion(s,p)) }, getVerrouille(verrouState), { setVerrouille(verrouState,true) }) }

// This file holds one part of the App screen body: the rail, the list pane,
// the settings pane and the connection pane, laid out side by side. The rest
// of the screen is declared elsewhere. Helpers used here, declared elsewhere:
//   aller(ecransEtat: MutableState<List<Ecran>>, ecran: Ecran)
//   ouvrirReglages(reglagesEtat: MutableState<SectionReglages?>, ecransEtat: MutableState<List<Ecran>>, reglages: SectionReglages)
//   choisirVue(bien, vueEtat, listeEtat, ecransEtat, selectionEtat, vue: Vue)
//   retour(bien, ecransEtat, selectionEtat)
//   VoletVide()
@Composable
internal fun appContenu(
    connecte: Boolean,
    ecran: Ecran,
    plein: Boolean,
    bien: Boolean,
    vueEtat: MutableState<Vue>,
    listeEtat: MutableState<String?>,
    ecransEtat: MutableState<List<Ecran>>,
    selectionEtat: MutableState<String?>,
    reglagesEtat: MutableState<SectionReglages?>,
    activity: Activity?,
    liste: @Composable () -> Unit,
    largeur: Int,
    hazeState: HazeState,
) {
    // The rail, when shown, keeps its own width and the Box below takes the rest through
    // weight(1f).
    Row(Modifier.fillMaxSize()) {
        // The rail is hidden while signed out, on every connection screen and when plein is true,
        // so those screens use the full width.
        if (connecte && ecran !is Ecran.Connexion && !plein) {
            Rail(
                vue = vueEtat.value,
                surReglages = ecran == Ecran.Reglages || ecran == Ecran.Serveur,
                surVue = remember(bien) {
                    { v: Vue -> choisirVue(bien, vueEtat, listeEtat, ecransEtat, selectionEtat, v) }
                },
                surAccueil = remember(ecran) {
                    {
                        // Opening settings from the rail replaces the stack with [Liste, Reglages]
                        // and clears the section, so back from settings lands on the list; when
                        // settings is already showing the tap does nothing. remember(ecran)
                        // rebuilds this lambda whenever the screen changes, since it reads ecran.
                        if (ecran != Ecran.Reglages) {
                            reglagesEtat.value = null
                            ecransEtat.value = listOf(Ecran.Liste, Ecran.Reglages)
                        }
                    }
                },
            )
        }
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // Only the list screen shows the list and the thread; bien picks the two-pane layout,
            // otherwise the thread replaces the list.
            if (ecran == Ecran.Liste) {
                val selection = selectionEtat.value
                if (bien) {
                    Box(Modifier.fillMaxSize()) {
                        // The list pane takes 40% of largeur, clamped to 320..380 and then read as
                        // dp: largeur 700 gives 280 and rises to 320, 900 gives 360, and 1000
                        // gives 400 and drops to 380.
                        val largeurListe = (largeur * 0.4f).coerceIn(320f, 380f).dp
                        // moodDeConv is asked only when a conversation is selected, so with no
                        // selection there is no backdrop and the thread pane keeps its P.fil
                        // background.
                        val mood = if (selection != null) moodDeConv(selection) else null
                        // Mood backdrop spanning both panes, used as a blur source
                        if (mood != null) {
                            // matchParentSize makes the backdrop cover both panes without adding
                            // to the Box's measured size, and drawing it first puts the Row on
                            // top. The width given to fondMood is the list width plus 1.dp, the
                            // default thickness of the Material3 VerticalDivider between the
                            // panes.
                            Box(
                                Modifier
                                    .matchParentSize()
                                    .fondMood(mood, P.clair, 1.dp + largeurListe)
                                    .sourceFlou(hazeState, "mood", 0.5f),
                            )
                        }
                        // The list pane keeps its computed width and the thread pane takes what is
                        // left through weight(1f).
                        Row(Modifier.fillMaxSize()) {
                            Box(
                                Modifier
                                    .width(largeurListe)
                                    .fillMaxHeight(),
                            ) {
                                liste()
                            }
                            VerticalDivider(color = P.traitFin)
                            // With a mood backdrop this pane is transparent so the backdrop shows
                            // through; clipToBounds keeps the thread's drawing inside the pane.
                            Box(
                                Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .clipToBounds()
                                    .background(if (mood != null) Color.Transparent else P.fil),
                            ) {
                                selection?.let {
                                    // key(it) ties the thread's composition to the selected id, so
                                    // switching conversation builds a fresh Fil instead of
                                    // carrying remembered state over from the previous one.
                                    key(it) {
                                        // Back and opening from the thread both just clear the
                                        // selection, leaving the list beside an empty pane;
                                        // settings opens on the accounts section.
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
                    // In one pane the thread replaces the list while a selection exists, and
                    // clearing the selection brings the list back.
                    selection?.let {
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
                // remember(bien) rebuilds surRetour when bien changes because retour reads it; the
                // other callbacks capture only the state holders.
                Reglages(
                    surRetour = remember(bien) { { retour(bien, ecransEtat, selectionEtat) } },
                    surConnexion = remember { { s: Service, p: String -> aller(ecransEtat, Ecran.Connexion(s, p)) } },
                    surDecouvrir = remember { { aller(ecransEtat, Ecran.Serveur) } },
                    section = reglagesEtat.value,
                    surSection = remember { { r: SectionReglages? -> reglagesEtat.value = r } },
                    surOuvrir = remember {
                        { id: String ->
                            ecransEtat.value = listOf(Ecran.Liste)
                            // Opening a conversation from settings resets the stack to the list
                            // alone and selects it, so settings and anything above it close and
                            // the thread shows at once.
                            selectionEtat.value = id
                        }
                    },
                )
            } else if (ecran == Ecran.Serveur) {
                // The server screen also leaves through retour, which pops it off the stack.
                ServeurDalrilio(
                    surRetour = remember(bien) { { retour(bien, ecransEtat, selectionEtat) } },
                )
            } else if (ecran is Ecran.Connexion) {
                // Connexion carries the service and platform given to aller. Telegram, Bluesky and
                // Discord each get their own screen, WhatsApp and Signal share Association, and
                // any other service falls to Connexion. Each one calls retour when done, which
                // pops the connection screen.
                if (ecran.service == Service.TELEGRAM) {
                    AssociationTelegram(
                        fini = remember(bien) { { retour(bien, ecransEtat, selectionEtat) } },
                    )
                } else if (ecran.service == Service.BLUESKY) {
                    AssociationBluesky(
                        fini = remember(bien) { { retour(bien, ecransEtat, selectionEtat) } },
                    )
                } else if (ecran.service == Service.DISCORD) {
                    AssociationDiscord(
                        fini = remember(bien) { { retour(bien, ecransEtat, selectionEtat) } },
                    )
                } else if (ecran.service == Service.WHATSAPP || ecran.service == Service.SIGNAL) {
                    Association(
                        ecran.service,
                        ecran.plateforme,
                        fini = remember(bien) { { retour(bien, ecransEtat, selectionEtat) } },
                    )
                } else {
                    Connexion(
                        ecran.service,
                        ecran.plateforme,
                        fini = remember(bien) { { retour(bien, ecransEtat, selectionEtat) } },
                    )
                }
            }
        }
    }
}

/**
 * Container and scrolled colors are both fond, so the bar keeps one color when content scrolls
 * under it.
 */
@Composable
fun barreCouleurs(fond: Color = P.barre): TopAppBarColors = TopAppBarDefaults.topAppBarColors(
    containerColor = fond,
    scrolledContainerColor = fond,
    navigationIconContentColor = P.iconeBarre,
    titleContentColor = P.texteBarre,
    actionIconContentColor = P.iconeBarre
)

// Ligne de suggestion cliquable : image, conversation ou logo du service, puis nom et détail.
@Composable
fun Suggestion(
    nom: String,
    detail: String,
    service: Service,
    conv: Conv?,
    image: (@Composable () -> Unit)? = null,
    coche: Boolean? = null,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().let {
            // Avec une coche, est-elle déjà activée ? Alors on la surligne.
            if (coche == true) it.background(P.choisi) else it
        }.clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Picture priority: an explicit image wins, then the conversation's avatar, then the
        // service logo at the same 42.dp size so rows line up.
        if (image != null) image()
        else if (conv != null) {
            val groupe = RegroupementAuto.groupe(conv)
            // Seulement hors du mode sélection (sans coche).
            val sirUnique = coche == null
            Avatar(conv, 42.dp, groupeAuto = groupe, story = sirUnique)
        }
        else Image(painter = painterResource(iconeService(service)), contentDescription = null,
            modifier = Modifier.size(42.dp).clip(formeLogo(42.dp)))

        Spacer(Modifier.width(14.dp))

        // weight(1f) gives the texts the width left after the picture and the check, which keeps
        // the check at the right edge; a long name is cut with an ellipsis on one line.
        Column(modifier = Modifier.weight(1f)) {
            Text(nom, color = P.texteFort, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The detail is also held to one line but has no ellipsis, so longer text is simply
            // cut off.
            Text(detail, color = P.textePale, fontSize = 13.sp, maxLines = 1)
        }

        // La coche n'apparaît qu'en mode sélection.
        if (coche != null) Coche(coche)
    }
}

// Vrai si l'une des bannières du haut est affichée.
internal fun bannieresVisibles() =
    Depot.erreur != null || Depot.emoji != null || Depot.besoinNip ||
        MiseAJour.carteVisible && MiseAJour.disponible != null ||
        Depot.serveur != null && aucunCompte()
