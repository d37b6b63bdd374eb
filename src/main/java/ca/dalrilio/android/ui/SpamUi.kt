/*
 * Builds the spam screens: helpers that label, draw and toggle a conversation's spam state from
 * Marques.estSpam, a dialog that marks one conversation as spam (optionally sending STOP), and the
 * settings section that lists spam conversations. Marking always goes through Spam.marquer and
 * un-marking through Marques.pasSpam. The section reads Spam.liste and splits it with aViderSpam
 * into deletable and non-deletable groups, which drive the empty button, the note under the list
 * and the counts in its dialog. Two remembered states, aSupprimer and confirmerVider, choose which
 * confirmation dialog shows, and deletion happens only from those dialogs' confirm buttons.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.dalrilio.android.Conv
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Langue
import ca.dalrilio.android.Marques
import ca.dalrilio.android.Spam
import ca.dalrilio.android.aViderSpam
import ca.dalrilio.android.nomAffiche
import ca.dalrilio.android.peutSupprimer
import ca.dalrilio.android.stopOffert
import ca.dalrilio.android.t
import ca.dalrilio.android.texteSuppression

/** Libellé du menu spam d'une conv : « Marquer comme spam » ou « Ce n'est pas du spam ». */
fun texteSpam(id: String): String =
    t(if (Marques.estSpam(id)) "Ce n'est pas du spam" else "Marquer comme spam")

/** Icône du menu spam (coche si déjà spam). */
fun iconeSpam(id: String): ImageVector =
    if (Marques.estSpam(id)) Icons.Filled.CheckCircle else Icones.spam

/**
 * Bascule le spam de [id] : si c'est spam, on retire tout de suite ; sinon on
 * ouvre la fenêtre (via [ouvrir]).
 */
fun basculerSpam(id: String, ouvrir: () -> Unit) {
    // The toggle is asymmetric: an already-spam conversation is restored at once without
    // confirmation, while marking only calls ouvrir, so the caller owns the state that shows
    // FenetreSpam.
    if (Marques.estSpam(id)) Marques.pasSpam(id) else ouvrir()
}

/**
 * Fenêtre « Marquer comme spam » : la conversation quitte la boîte de réception
 * et va dans Réglages > Spam. Propose aussi d'envoyer STOP quand c'est offert.
 */
@Composable
fun FenetreSpam(c: Conv, fermer: () -> Unit, marquee: () -> Unit = {}) {
    // The only dialog button cancels; dismissing and that button both call fermer without marking
    // anything, and the real actions are the Choix rows in the text slot.
    AlertDialog(
        onDismissRequest = fermer,
        confirmButton = { TextButton(onClick = fermer, shape = formeBouton) { Text(t("Annuler")) } },
        title = {
            Column {
                Text(t("Marquer comme spam"), color = P.texteFort, fontWeight = FontWeight.Bold)
                // The display name stays on one line and is ellipsized so long names do not grow
                // the title.
                Text(nomAffiche(c), color = P.textePale, fontSize = 13.sp, maxLines = 1,
                     overflow = TextOverflow.Ellipsis)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    t("Elle quitte la boîte de réception, ne notifie plus et va dans Réglages > Spam."),
                    color = P.textePale, fontSize = 13.sp,
                    modifier = Modifier.padding(start = 8.dp, end = 8.dp, bottom = 6.dp)
                )
                // Order per action: mark with stop = false, close through fermer, then notify the
                // caller through marquee, which defaults to a no-op.
                Choix(Icones.spam, t("Marquer comme spam"), null, P.texte) {
                    Spam.marquer(c, stop = false)
                    fermer()
                    marquee()
                }
                // Envoi de STOP en plus, seulement s'il est offert pour cette conv.
                if (stopOffert(c)) {
                    // This second choice exists only when stopOffert(c) is true; otherwise the
                    // dialog offers plain marking alone.
                    Choix(
                        Icones.bloquer,
                        t("Marquer comme spam et envoyer STOP"),
                        t("Envoie le message STOP à ce numéro pour te désinscrire."),
                        P.texte
                    ) {
                        // Same close-then-notify sequence as the plain choice, but with stop =
                        // true.
                        Spam.marquer(c, stop = true)
                        fermer(); marquee()
                    }
                }
            }
        },
        containerColor = P.menu
    )
}

/**
 * A full-width option row: clip comes before clickable so the press feedback follows the 12 dp
 * rounded shape, and padding comes after it so the padding lies inside the touch area.
 */
@Composable
private fun Choix(icone: ImageVector, titre: String, detail: String?, couleur: Color, action: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(forme(12.dp))
            .clickable(onClick = action)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(34.dp)
                .clip(formeRonde)
                .border(1.dp, P.traitFin, formeRonde),
            contentAlignment = Alignment.Center
        ) {
            // No content description: the icon is decorative and the title text carries the
            // meaning.
            Icon(icone, null, modifier = Modifier.size(18.dp), tint = couleur)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all width left after the 34 dp circle and 12 dp spacer.
        Column(Modifier.weight(1f)) {
            Text(titre, color = P.texteFort, fontWeight = FontWeight.SemiBold)
            // With a null detail the row shows the title line only.
            if (detail != null) Text(detail, color = P.textePale, fontSize = 12.sp)
        }
    }
}

@Composable
fun SectionSpam(ouvrir: (String) -> Unit) {
    // Read on every recomposition, so the section follows changes made by marking, un-marking or
    // deleting.
    val liste = Spam.liste
    // aSupprimer holds the conversation awaiting delete confirmation; null means no dialog.
    // confirmerVider plays the same role for the empty dialog.
    var aSupprimer by remember { mutableStateOf<Conv?>(null) }
    var confirmerVider by remember { mutableStateOf(false) }

    // With no spam the section shows a placeholder and returns early, so the header, the list and
    // both dialogs are skipped; the remembered states above keep their values.
    if (liste.isEmpty()) {
        Groupe { Text(t("Aucune conversation marquée."), color = P.textePale, modifier = Modifier.padding(14.dp)) }
        return
    }

    // « Vider le spam » ne supprime que les conversations que leur service permet
    // de supprimer ; les autres restent dans Spam.
    val (supprimables, nonSupprimables) = aViderSpam(liste)

    // The header counts every spam conversation, deletable or not, while the button depends on the
    // deletable group only.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            if (Langue.anglais) "${liste.size} conversation(s) · no notifications, out of the inbox"
            else "${liste.size} conversation(s) · sans notification, hors de la boîte",
            modifier = Modifier.weight(1f), color = P.textePale, fontSize = 13.sp
        )
        // Rien à supprimer : pas de bouton.
        if (supprimables.isNotEmpty()) TextButton(onClick = { confirmerVider = true }, shape = formeBouton) {
            // The button only raises confirmerVider; nothing is deleted until the dialog below is
            // confirmed.
            Text(t("Vider le spam"), color = P.bulleMoi, fontWeight = FontWeight.SemiBold)
        }
    }

    Groupe {
        // A divider precedes every row except the first, inset 70 dp from the start.
        liste.forEachIndexed { index, conv ->
            if (index > 0) HorizontalDivider(
                modifier = Modifier.padding(start = 70.dp), color = P.traitFin
            )
            Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
                // Tapping anywhere on the avatar and text row calls ouvrir with the conversation
                // id.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(forme(12.dp))
                        .clickable { ouvrir(conv.id) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Avatar(conv, 44.dp, true)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(nomAffiche(conv), color = P.texteFort, fontSize = 15.sp,
                             fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Marking time from Marques.spam, or 0 when the id has no entry; only a
                        // positive value produces the "Marked" part.
                        val quand = Marques.spam[conv.id] ?: 0L
                        // Empty parts are filtered out so no stray separator appears: quand 0 with
                        // preview "Hi" gives "Hi", a positive quand with an empty preview gives
                        // "Marked <time>" alone, and both together are joined with " · ".
                        val detail = listOf(
                            if (quand > 0) (if (Langue.anglais) "Marked ${heureListe(quand)}" else "Marquée ${heureListe(quand)}") else "",
                            conv.preview
                        ).filter { it.isNotEmpty() }.joinToString(" · ")
                        Text(detail, color = P.textePale, fontSize = 13.sp, maxLines = 1,
                             overflow = TextOverflow.Ellipsis)
                    }
                }
                // The start padding is 42 + 8 = 50 dp and the buttons are pushed to the end.
                Row(Modifier.fillMaxWidth().padding(start = 42.dp + 8.dp),
                    horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    // « Pas un spam » : la conversation revient à la boîte de réception.
                    TextButton(onClick = { Marques.pasSpam(conv.id) }, shape = formeBouton) {
                        Text(t("Ce n'est pas du spam"), color = P.bulleMoi, fontWeight = FontWeight.SemiBold)
                    }
                    // Shown only when conv.peutSupprimer; the click just stores the conversation
                    // so the confirmation dialog opens.
                    if (conv.peutSupprimer) TextButton(onClick = { aSupprimer = conv }, shape = formeBouton) {
                        Text(t("Supprimer"), color = P.rouge, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
    // Explique pourquoi certaines conversations ne partiront pas avec « Vider le spam ».
    if (nonSupprimables.isNotEmpty()) {
        // The note uses the size of the non-deletable group returned by aViderSpam.
        Text(
            if (Langue.anglais) "${nonSupprimables.size} conversation(s) can't be deleted from Dalrilio for their service: they stay here, silent. Delete them in the service's app if needed."
            else "${nonSupprimables.size} conversation(s) ne peuvent pas être supprimée(s) depuis Dalrilio pour leur service : elles restent ici, sans bruit. Supprime-les dans l'app du service au besoin.",
            modifier = Modifier.padding(horizontal = 6.dp),
            color = P.textePale, fontSize = 12.sp
        )
    }

    // conv is captured by let, so confirm can clear aSupprimer first and still pass conv.id to
    // Depot.supprimer.
    aSupprimer?.let { conv ->
        AlertDialog(
            onDismissRequest = { aSupprimer = null },
            confirmButton = {
                TextButton(onClick = { aSupprimer = null; Depot.supprimer(conv.id) }, shape = formeBouton) {
                    Text(t("Supprimer"), color = P.rouge, fontWeight = FontWeight.SemiBold)
                }
            },
            dismissButton = { TextButton(onClick = { aSupprimer = null }, shape = formeBouton) { Text(t("Annuler")) } },
            title = { Text(t("Supprimer cette conversation ?")) },
            text = { Text(conv.texteSuppression, color = P.texte) },
            containerColor = P.menu
        )
    }

    // The title shows supprimables.size and the body adds a note only when some conversations are
    // non-deletable; confirm clears the flag, then calls Spam.vider().
    if (confirmerVider) {
        AlertDialog(
            onDismissRequest = { confirmerVider = false },
            confirmButton = {
                TextButton(onClick = { confirmerVider = false; Spam.vider() }, shape = formeBouton) {
                    Text(t("Supprimer"), color = P.rouge, fontWeight = FontWeight.SemiBold)
                }
            },
            dismissButton = { TextButton(onClick = { confirmerVider = false }, shape = formeBouton) { Text(t("Annuler")) } },
            title = { Text(if (Langue.anglais) "Delete ${supprimables.size} conversation(s)?" else "Supprimer ${supprimables.size} conversation(s) ?", color = P.texteFort) },
            text = {
                Text(
                    (if (Langue.anglais)
                        "They will be deleted from their service (Google Messages, Messenger, Instagram), on all your devices. This is permanent." +
                            if (nonSupprimables.isNotEmpty()) "\n\n${nonSupprimables.size} other(s) stay in Spam: their service can't delete from Dalrilio." else ""
                    else
                        "Elles seront supprimées de leur service (Google Messages, Messenger, Instagram), sur tous tes appareils. C'est définitif." +
                            if (nonSupprimables.isNotEmpty()) "\n\n${nonSupprimables.size} autre(s) reste(nt) dans Spam : leur service ne permet pas de supprimer depuis Dalrilio." else ""),
                    color = P.texte
                )
            },
            containerColor = P.menu
        )
    }
}
