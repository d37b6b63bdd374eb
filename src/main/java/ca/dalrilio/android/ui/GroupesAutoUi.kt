/*
 * Draws the automatically grouped topics: each GroupeAuto gets an icon and a round colored avatar,
 * a list row, a topic header and a dialog for reclassing one conversation. Rows and headers get
 * the topic's member conversations and work out the unread count, latest time, preview and latest
 * code from that list on every recomposition, so callers only need to pass a current list. The
 * header sends the unread ids to Depot, and the dialog writes the user's choice to Marques as the
 * topic's cle or "aucun". Colors come from the shared palette P, whose ega flag picks the avatar
 * background.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.dalrilio.android.Conv
import ca.dalrilio.android.Depot
import ca.dalrilio.android.GroupeAuto
import ca.dalrilio.android.Marques
import ca.dalrilio.android.RegroupementAuto
import ca.dalrilio.android.dernierCode
import ca.dalrilio.android.nomAffiche
import ca.dalrilio.android.t
import ca.dalrilio.android.traduirePont

import kotlinx.coroutines.delay

// Interface des sujets regroupés automatiquement (couleurs `P`).

/** L'icône de chaque sujet. */
fun iconeGroupe(g: GroupeAuto): ImageVector = when (g) {
    // The when has no else branch, so a new GroupeAuto entry will not compile until it gets an
    // icon here.
    GroupeAuto.CODES -> Icones.cle
    GroupeAuto.PROMOS -> Icones.etiquette
    GroupeAuto.RDV -> Icones.calendrier
    GroupeAuto.ARGENT -> Icones.billets
    GroupeAuto.AVIS -> Icones.colis
}

/** L'avatar coloré d'un sujet (même en liste que dans l'en-tête). */
@Composable
fun AvatarGroupe(g: GroupeAuto, taille: Dp) {
    // The background value is ORed with 0xFF000000 to force full alpha, so a stored 0x3366CC is
    // drawn as opaque 0xFF3366CC; P.ega decides whether fondEga or fond is used.
    Box(
        Modifier.size(taille).clip(formeRonde)
            .background(Color((if (P.ega) g.fondEga else g.fond) or 0xFF000000L)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 52% of the avatar, about 27dp in a 52dp list avatar, and has no content
        // description.
        Icon(iconeGroupe(g), null, Modifier.size(taille * 0.52f), tint = Color.White)
    }
}

/** Titre d'un sujet. */
fun titreGroupe(g: GroupeAuto, membres: List<Conv>) = t(g.titre)

/** Aperçu d'un sujet, selon son type (dernier code, expéditeurs, dernier message). */
fun apercuGroupe(g: GroupeAuto, membres: List<Conv>): String {
    // An empty member list gives an empty preview; otherwise recent is the member with the largest
    // time, and the first one wins on ties.
    val recent = membres.maxByOrNull { it.time } ?: return ""
    val brut = when (g) {
        // Shows the conversation and code from dernierCode when there is one; otherwise it falls
        // back to the newest member's raw preview, which, unlike the else branch, does not go
        // through traduirePont.
        GroupeAuto.CODES -> dernierCode(membres)?.let { (fil, code) -> nomAffiche(fil) + t(" : ") + code }
            ?: (nomAffiche(recent) + t(" : ") + recent.preview)
        // Every member's name, newest first: members with times 3, 1 and 2 are listed in the order
        // 3, 2, 1.
        GroupeAuto.PROMOS -> membres.sortedByDescending { it.time }.joinToString(", ") { nomAffiche(it) }
        else -> nomAffiche(recent) + t(" : ") + traduirePont(recent.preview)
    }
    // Une ligne : les retours à la ligne deviennent des espaces.
    return brut.replace('\n', ' ')
}

/** Une rangée de sujet : avatar, titre · heure, aperçu. */
@Composable
fun RangeeGroupe(g: GroupeAuto, membres: List<Conv>, ouvrir: () -> Unit) {
    // « À agir » = au moins un fil non lu, sauf pour les PROMOS.
    val aAgir = g != GroupeAuto.PROMOS && membres.any { it.unread }
    // An empty list gives 0L, which is still passed to heureListe.
    val dernier = membres.maxOfOrNull { it.time } ?: 0L
    Row(
        Modifier.fillMaxWidth().clickable(onClick = ouvrir)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This counts unread conversations, not messages, and it includes PROMOS even though aAgir
        // excludes them; the badge text is capped, so 150 shows "99+" and 99 shows "99".
        val nbALire = membres.count { it.unread }
        // The badge is aligned to the avatar's top-end corner and shifted 3dp right and 3dp up so
        // it overlaps the edge.
        Box(contentAlignment = Alignment.TopStart) {
            AvatarGroupe(g, 52.dp)
            // Pastille : nombre de fils non lus.
            if (nbALire > 0) Box(Modifier.align(Alignment.TopEnd).offset(3.dp, (-3).dp),
                contentAlignment = Alignment.TopStart) { Pastille(if (nbALire > 99) "99+" else nbALire.toString()) }
        }
        Spacer(Modifier.width(14.dp))
        // The weighted column takes the remaining width, so the title and preview are ellipsized
        // instead of pushing out the time or the copy button.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(titreGroupe(g, membres), Modifier.weight(1f), color = P.texteFort,
                    fontSize = Taille.liste(16f),
                    fontWeight = if (aAgir) FontWeight.Bold else FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.width(6.dp))
                // The time turns to the accent color only when the topic needs action.
                Text(heureListe(dernier), color = if (aAgir) P.accent else P.textePale,
                    fontSize = Taille.liste(12f))
            }
            // For CODES, the copy button appears only when dernierCode finds a code; it is called
            // again here apart from the preview.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(apercuGroupe(g, membres), Modifier.weight(1f),
                    color = if (aAgir) P.texteFort else P.apercu, fontSize = Taille.liste(14f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Sur les CODES : on copie le dernier code directement, sans ouvrir le sujet.
                if (g == GroupeAuto.CODES) dernierCode(membres)?.let { (_, code) ->
                    Spacer(Modifier.width(8.dp)); BoutonCopierCode(code)
                }
                // An accent dot marks topics that need action; PROMOS never show it, though they
                // can still show the unread badge.
                if (aAgir) {
                    Spacer(Modifier.width(8.dp))
                    Box(Modifier.size(10.dp).clip(formeRonde).background(P.accent))
                }
            }
        }
    }
}

/** « Copier » ponctuel du dernier code d'un sujet : COPIE au presse-papiers et
 *  bascule en « Copié » ~1,6 s, puis revient (sans ouvrir le sujet). */
@Composable
private fun BoutonCopierCode(code: String) {
    val press = LocalClipboardManager.current
    // The state is keyed on code, so a new code starts back at "Copier" even while the previous
    // one was showing "Copié".
    val copie = remember(code) { mutableStateOf(false) }
    // Setting the flag to true starts a coroutine that waits 1600 ms and then resets it; resetting
    // to false restarts the effect, which then does nothing. Clicking again while it is true does
    // not restart the timer, and leaving composition cancels the coroutine.
    LaunchedEffect(copie.value) {
        if (copie.value) { delay(1600); copie.value = false }
    }
    val couleur = if (copie.value) P.succes else P.texte
    Row(
        Modifier.clip(forme(999.dp)).background(P.surface)
            .border(1.dp, P.traitFin, forme(999.dp))
            .clickable {
                // The code goes to the system clipboard as plain text with no styling.
                press.setText(AnnotatedString(code))
                copie.value = true
            }
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(if (copie.value) Icons.Filled.Check else Icones.copier, null,
            Modifier.size(14.dp), tint = couleur)
        Text(t(if (copie.value) "Copié" else "Copier"),
            color = couleur, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** L'en-tête d'un sujet : retour, avatar + titre, et « Tout marquer comme lu ». */
@Composable
fun EnteteGroupe(g: GroupeAuto, membres: List<Conv>, fermer: () -> Unit) {
    // Les fils non lus du sujet.
    val ids = membres.filter { it.unread }.map { it.id }
    // ids is captured by the button's click lambda; when it is empty, the button is disabled and
    // its label is drawn pale.
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = 2.dp, end = 8.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = fermer) { Icon(Icones.fleche, t("Retour"), tint = P.accent) }
        AvatarGroupe(g, 30.dp)
        Spacer(Modifier.width(10.dp))
        Text(t(g.titre), Modifier.weight(1f), color = P.texteFort,
            fontWeight = FontWeight.Bold, fontSize = 18.sp, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        // Only the ids of unread conversations are passed to marquerTousLus.
        TextButton(onClick = { Depot.marquerTousLus(ids) }, enabled = ids.isNotEmpty(), shape = formeBouton) {
            Text(t("Tout marquer comme lu"), color = if (ids.isNotEmpty()) P.accent else P.textePale)
        }
    }
}

/** Fenêtre « Classer / Reclasser » : met en évidence le sujet deviné, propose tous
 *  les sujets et « Ne pas regrouper ». Choisir enregistre la correction et ferme. */
@Composable
fun FenetreClasser(c: Conv, fermer: () -> Unit) {
    // The guess decides both the dialog title and which row gets the highlight and the check mark.
    val deviné = RegroupementAuto.groupe(c)                 // null = aucun sujet deviné
    AlertDialog(
        onDismissRequest = fermer,
        containerColor = P.menu,
        title = {
            Column {
                Text(t(if (deviné != null) "Reclasser" else "Classer"),
                    color = P.texteFort, fontWeight = FontWeight.Bold)
                Text(nomAffiche(c), color = P.textePale, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        },
        text = {
            // Le sujet deviné est mis en évidence (fond + coche) sans changer l'ordre.
            val options: List<GroupeAuto?> = GroupeAuto.entries + null
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The topics are listed in declaration order, followed by null for "Ne pas
                // regrouper", which is never highlighted.
                for (auto in options) {
                    val enEvidence = auto != null && auto == deviné
                    val titre = if (auto != null) t(auto.nomLong) else t("Ne pas regrouper")
                    // A topic row shows its optional precision; the "Ne pas regrouper" row shows
                    // the guessed topic's pasUn text only when there is a guess.
                    val pas = if (auto != null) auto.precision?.let { t(it) }
                              else if (deviné != null) t(deviné.pasUn) else null
                    // Every click records a correction, even on the already guessed topic, and
                    // then closes the dialog.
                    Row(
                        Modifier.fillMaxWidth().clip(forme(12.dp))
                            .then(if (enEvidence) Modifier.background(P.choisi) else Modifier)
                            .clickable(onClick = {
                                Marques.corrigerGroupe(c.id, auto?.cle ?: "aucun"); fermer() })
                            .padding(horizontal = 8.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The "Ne pas regrouper" option gets an outlined 34dp circle with a clear
                        // icon, so its text lines up with the topic avatars.
                        if (auto != null) AvatarGroupe(auto, 34.dp) else Box(
                            Modifier.size(34.dp).clip(formeRonde).border(1.dp, P.traitFin, formeRonde),
                            contentAlignment = Alignment.Center,
                        ) { Icon(Icons.Filled.Clear, contentDescription = null, Modifier.size(18.dp), tint = P.textePale) }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(titre, color = P.texteFort, fontWeight = FontWeight.SemiBold)
                            if (pas != null) Text(pas, color = P.textePale, fontSize = 12.sp)
                        }
                        // The check mark appears only on the guessed topic's row.
                        if (enEvidence) Icon(Icons.Filled.Check, null, Modifier.size(20.dp), tint = P.accent)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = fermer, shape = formeBouton) { Text(t("Annuler"), color = P.texte) } },
    )
}
