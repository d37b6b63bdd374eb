/*
 * Draws the six-digit keypad for the private list, the locked screen in front of the private view,
 * and the settings group that turns the list on or off or changes its code. PaveCode gathers
 * digits locally and passes each complete six-digit entry to its caller's `code` callback; any
 * string that callback returns is shown as the error line. In verify mode it also reads
 * Prive.attente() every second and refuses digits while a wait is pending. EcranPrive picks
 * between a not-enabled notice, the keypad and App, depending on Prive.actif and
 * Prive.deverrouille. ReglagesPrive walks EtapeReglage steps inside a full-screen Dialog, keeping
 * the first entry in `premier` until a matching second entry lets Prive.poserCode store it.
 */
package ca.dalrilio.android.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ca.dalrilio.android.Marques
import ca.dalrilio.android.Prive
import ca.dalrilio.android.t
import kotlinx.coroutines.delay

/**
 * Le pavé numérique à 6 chiffres de la Liste privée.
 *
 * [verifie] vrai = saisie du code : les essais sont limités et l'attente s'affiche ;
 * faux = choix d'un nouveau code ou confirmation de la ressaisie.
 */
@Composable
fun PaveCode(
    titre: String,
    sousTitre: String,
    verifie: Boolean,
    annuler: (() -> Unit)?,
    messageInitial: String? = null,
    code: (String) -> String?,
) {
    // Digits typed so far. It never holds more than six characters, because it is emptied the
    // moment it reaches six.
    var pin by remember { mutableStateOf("") }
    // `remember` has no key, so messageInitial is read only when this PaveCode first enters
    // composition. ReglagesPrive relies on this: moving to another `when` branch builds a fresh
    // PaveCode that reads the current message.
    var message by remember { mutableStateOf(messageInitial) }
    // Secondes d'attente imposées après trop d'essais, relues chaque seconde.
    var attente by remember { mutableLongStateOf(if (verifie) Prive.attente() else 0L) }
    // Keyed on verifie. When verifie is false the loop body never runs and the effect ends at
    // once. When it is true, the loop lasts until this keypad leaves composition, which cancels
    // it.
    LaunchedEffect(verifie) {
        while (verifie) {
            attente = Prive.attente()
            // The one-second poll turns the remaining wait into a visible countdown, for example
            // 30 s, then 29 s, and so on.
            delay(1000)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(P.ecran)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(Icons.Filled.Lock, null, Modifier.size(36.dp), tint = P.accent)
        Spacer(Modifier.height(12.dp))
        Text(titre, color = P.texteFort, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(sousTitre, color = P.textePale, fontSize = 14.sp, textAlign = TextAlign.Center)

        Spacer(Modifier.height(20.dp))
        // Six circles with the first pin.length filled. For example, pin "42" fills the two
        // leftmost dots.
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            repeat(6) { i ->
                val plein = i < pin.length
                Box(
                    Modifier
                        .size(14.dp)
                        .clip(CircleShape)
                        .border(2.dp, P.accent, CircleShape)
                        .background(if (plein) P.accent else Color.Transparent),
                )
            }
        }

        // Le message garde toujours sa hauteur : l'écran ne « saute » pas quand il apparaît.
        Spacer(Modifier.height(12.dp))
        // A pending wait takes priority over the callback's message. With attente = 30 this shows
        // the translated "Trop d'essais : attends" followed by " 30 s". The fixed 20.dp height
        // reserves the line even when the text is empty.
        Text(
            if (verifie && attente > 0) t("Trop d'essais : attends") + " ${attente} s" else (message ?: ""),
            Modifier.height(20.dp),
            color = P.danger,
            fontSize = 13.sp,
        )

        Spacer(Modifier.height(12.dp))
        // Four rows of three keys each. A space is an empty slot, and '<' is backspace, so the
        // bottom row puts 0 in the middle column.
        listOf("123", "456", "789", " 0<").forEach { ligne ->
            Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                ligne.forEach { c ->
                    Box(
                        Modifier
                            .size(72.dp, 56.dp)
                            .clip(forme(16.dp))
                            .then(
                                if (c == ' ') {
                                    // The blank slot gets no background and no click handler, so
                                    // it only keeps the grid aligned.
                                    Modifier
                                } else {
                                    (if (P.retro) Modifier.boutonTheme(16.dp) else Modifier.background(P.menu))
                                        .clickable {
                                            if (c == '<') {
                                                // Backspace stays active during a wait. dropLast(1)
                                                // on an empty pin just returns an empty string.
                                                pin = pin.dropLast(1)
                                            } else if (!verifie || attente <= 0) {
                                                // Digits are accepted only when not verifying, or
                                                // when no wait is pending. The length check keeps a
                                                // seventh tap from being appended.
                                                if (pin.length < 6) pin += c
                                                // At six digits the entry is copied and pin is
                                                // cleared before the callback runs, so the dots
                                                // empty whatever the outcome. A null return clears
                                                // the message.
                                                if (pin.length == 6) {
                                                    val saisie = pin
                                                    pin = ""
                                                    message = code(saisie)
                                                    // The wait is re-read right after each verification
                                                    // attempt. A lockout caused by this attempt
                                                    // therefore shows at once instead of after the next
                                                    // one-second poll.
                                                    if (verifie) attente = Prive.attente()
                                                }
                                            }
                                        }
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The blank slot has no label. The backspace key shows a symbol instead of
                        // '<'.
                        if (c != ' ') {
                            Text(
                                if (c == '<') "⌫" else "$c",
                                color = P.texteFort,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
        }

        // The cancel button appears only when the caller supplies an annuler action.
        if (annuler != null) {
            Spacer(Modifier.height(10.dp))
            TextButton(onClick = annuler, shape = formeBouton) {
                Text(t("Annuler"), color = P.textePale, fontSize = 14.sp)
            }
        }
    }
}

/** L'écran derrière l'icône « Dalrilio privé » — uniquement sous code. */
@Composable
fun EcranPrive(activite: Activity) {
    // With the list disabled, only a notice and a close button are shown, and the keypad is never
    // reached.
    if (!Prive.actif) {
        Column(
            Modifier.fillMaxSize().background(P.ecran).padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(t("La Liste privée n'est pas activée."), color = P.texteFort, textAlign = TextAlign.Center)
            TextButton(onClick = { activite.finish() }, shape = formeBouton) {
                Text(t("Fermer"), color = P.accent)
            }
        }
        // The early return keeps the keypad and App from composing in this state.
        return
    }

    // While locked, the keypad verifies the code. A correct code unlocks, and the null return
    // clears the error line. Once Prive.deverrouille reads true, the unlocked branch below is
    // composed instead.
    if (!Prive.deverrouille) {
        PaveCode(
            titre = t("Conversations privées"),
            sousTitre = t("Entre ton code"),
            verifie = true,
            annuler = { activite.finish() },
            code = { saisie ->
                if (Prive.verifier(saisie)) {
                    Prive.deverrouiller()
                    null
                } else {
                    // Any wrong entry returns this message. Wait handling is left to
                    // Prive.attente(), which PaveCode reads.
                    t("Code incorrect")
                }
            },
        )
        return
    }

    // Code bon : on reverrouille dès que la session expire, puis le pavé réapparaît.
    LaunchedEffect(Unit) {
        // Checks expiry once a second for as long as the session stays unlocked. The loop also
        // ends if Prive.deverrouille turns false some other way.
        while (Prive.deverrouille) {
            delay(1000)
            if (Prive.expiree()) Prive.verrouiller()
        }
    }
    // Only reached when the list is active and unlocked. The second argument to App is true on
    // this path.
    App(activite, true)
}

// Les étapes du dialogue de réglage de la Liste privée : EtapeReglage (EtapeReglage.kt).

@Composable
fun ReglagesPrive() {
    // The context is passed to Prive.poserCode and Prive.desactiver below.
    val context = LocalContext.current
    // A null step means no dialog is shown. Any non-null value opens the full-screen Dialog on
    // that step.
    var etape by remember { mutableStateOf<EtapeReglage?>(null) }
    // Holds the first entry between the choose step and its confirm step. It is cleared after a
    // successful match and overwritten on the next first entry.
    var premier by remember { mutableStateOf("") }
    // Carries the mismatch error back to the choose step through PaveCode's messageInitial.
    var message by remember { mutableStateOf<String?>(null) }
    // Read on each composition. It is used both in the row subtitle and in the footer count.
    val total = Marques.privees.size

    Groupe {
        // Toute la rangée, comme l'interrupteur, ouvre l'étape d'activation ou de désactivation.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // The row and the switch share this rule: an active list opens the disable
                    // step, and an inactive one opens the new-code step.
                    etape = if (Prive.actif) EtapeReglage.DESACTIVER else EtapeReglage.NOUVEAU
                }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(t("Liste privée"), color = P.texteFort, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    t("Des conversations cachées partout dans Dalrilio, qu'on rouvre par l'icône « Dalrilio privé » et un code à 6 chiffres. Le code reste sur cet appareil."),
                    color = P.textePale,
                    fontSize = 13.sp,
                )
            }
            Spacer(Modifier.width(12.dp))
            Interrupteur(
                Prive.actif,
                { etape = if (Prive.actif) EtapeReglage.DESACTIVER else EtapeReglage.NOUVEAU },
            )
        }
        // Liste active : on peut aussi changer le code.
        if (Prive.actif) {
            HorizontalDivider(color = P.filet)
            // Changing the code starts with ANCIEN, so the current code must pass before CHANGER
            // is shown.
            ChoixRangee(Icons.Filled.Refresh, t("Changer le code"), "$total " + t("conversation(s) privée(s)"), false, true, onClic = { etape = EtapeReglage.ANCIEN })
        }
    }
    // When the list is off but marked conversations exist, the footer states how many stay hidden
    // here. Otherwise it shows the general explanation.
    Text(
        when {
            // Des conversations rendues privées sur un autre appareil restent cachées ici : on le dit.
            !Prive.actif && total > 0 -> "$total " + t("conversation(s) rendue(s) privée(s) sur un autre appareil reste(nt) cachée(s) ici. Active la Liste privée pour les voir.")
            else -> t("« Rendre privée » apparaît dans le menu d'une conversation. Une conversation privée ne donne aucune notification. La vue se reverrouille en arrière-plan, ou après 1 minute sans toucher l'écran. La liste des privées est partagée par le serveur Dalrilio ; le code, jamais.")
        },
        color = P.textePale,
        fontSize = 12.sp,
    )

    // Dismissing the dialog clears both the step and any pending message, so the next opening
    // starts with no error.
    etape?.let { courante ->
        Dialog(
            onDismissRequest = { etape = null; message = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Box(Modifier.fillMaxSize().background(P.ecran), contentAlignment = Alignment.TopStart) {
                when (courante) {
                    // Shared by first setup and code change. The title differs, and the next step
                    // matches the path: NOUVEAU goes to CONFIRMER, and CHANGER goes to
                    // CHANGER_CONFIRMER.
                    EtapeReglage.NOUVEAU, EtapeReglage.CHANGER -> PaveCode(
                        titre = if (courante == EtapeReglage.NOUVEAU) t("Liste privée") else t("Changer le code"),
                        sousTitre = t("Choisis un code à 6 chiffres"),
                        verifie = false,
                        annuler = { etape = null; message = null },
                        messageInitial = message,
                        code = { saisie ->
                            message = null
                            premier = saisie
                            etape = if (courante == EtapeReglage.NOUVEAU) EtapeReglage.CONFIRMER else EtapeReglage.CHANGER_CONFIRMER
                            null
                        },
                    )
                    // Compares the second entry with premier. A mismatch returns to the matching
                    // choose step with an error. A match stores the code and closes the dialog.
                    EtapeReglage.CONFIRMER, EtapeReglage.CHANGER_CONFIRMER -> PaveCode(
                        titre = t("Liste privée"),
                        sousTitre = t("Entre le code une 2e fois"),
                        verifie = false,
                        annuler = { etape = null },
                        code = { saisie ->
                            if (saisie != premier) {
                                // For example, 123456 followed by 123465 returns to NOUVEAU (or
                                // CHANGER), where the fresh keypad shows this message.
                                etape = if (courante == EtapeReglage.CONFIRMER) EtapeReglage.NOUVEAU else EtapeReglage.CHANGER
                                message = t("Les deux codes diffèrent : recommence.")
                            } else {
                                // The code is stored only after both entries agree, and the shared
                                // premier is then cleared.
                                Prive.poserCode(context, saisie)
                                premier = ""
                                etape = null
                            }
                            null
                        },
                    )
                    // Verifies the current code under the usual wait rules. On success the flow
                    // moves to CHANGER to choose the new code.
                    EtapeReglage.ANCIEN -> PaveCode(
                        titre = t("Changer le code"),
                        sousTitre = t("Entre le code actuel"),
                        verifie = true,
                        annuler = { etape = null },
                        code = { saisie ->
                            if (Prive.verifier(saisie)) {
                                etape = EtapeReglage.CHANGER
                                null
                            } else {
                                t("Code incorrect")
                            }
                        },
                    )
                    // A correct code with no private conversations left disables the list at once.
                    // Otherwise the user must choose what happens to the remaining conversations.
                    EtapeReglage.DESACTIVER -> PaveCode(
                        titre = t("Désactiver la liste"),
                        sousTitre = t("Entre ton code"),
                        verifie = true,
                        annuler = { etape = null },
                        code = { saisie ->
                            if (!Prive.verifier(saisie)) {
                                t("Code incorrect")
                            } else {
                                if (Marques.privees.isEmpty()) {
                                    Prive.desactiver(context)
                                    etape = null
                                } else {
                                    etape = EtapeReglage.QUE_FAIRE
                                }
                                null
                            }
                        },
                    )
                    // Des conversations y sont encore : on remet ou on laisse, jamais on ne supprime.
                    EtapeReglage.QUE_FAIRE, EtapeReglage.CONFIRMER_REMETTRE -> Column(
                        Modifier.fillMaxSize().padding(28.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // This screen uses no keypad. It serves both the choice step and the
                        // restore confirmation.
                        Icon(Icons.Filled.Lock, null, Modifier.size(36.dp), tint = P.accent)
                        Text(t("Désactiver la liste"), color = P.texteFort, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Text(
                            t("Il reste des conversations privées :") + " $total. " + t("Qu'en fait-on ?"),
                            color = P.texte,
                            textAlign = TextAlign.Center,
                        )
                        // QUE_FAIRE offers two options. Restoring moves to a confirmation step,
                        // while leaving them hidden disables the list immediately.
                        if (courante == EtapeReglage.QUE_FAIRE) {
                            BoutonAccent(t("Les remettre dans l'app (conseillé)")) {
                                etape = EtapeReglage.CONFIRMER_REMETTRE
                            }
                            TextButton(
                                onClick = {
                                    Prive.desactiver(context)
                                    etape = null
                                },
                                shape = formeBouton,
                            ) { Text(t("Les laisser cachées"), color = P.textePale, fontSize = 14.sp) }
                            Text(
                                t("Cachées, elles ne se verront plus avant de réactiver la Liste privée."),
                                color = P.textePale,
                                fontSize = 12.sp,
                                textAlign = TextAlign.Center,
                            )
                        } else {
                            BoutonAccent(t("Confirmer : elles redeviennent normales")) {
                                // Conversations are restored before the list is disabled, so none
                                // of them remain private once it is off.
                                Marques.remettrePrivees()
                                Prive.desactiver(context)
                                etape = null
                            }
                        }
                        // Cancel closes the dialog from either step without changing the list or
                        // the conversations.
                        TextButton(onClick = { etape = null }, shape = formeBouton) {
                            Text(t("Annuler"), color = P.textePale, fontSize = 14.sp)
                        }
                    }
                }
            }
        }
    }
}
