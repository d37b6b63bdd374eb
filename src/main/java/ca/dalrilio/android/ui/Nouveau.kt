/*
 * Compose pieces for picking who a new conversation goes to: service filter pills, a row that
 * turns group mode on or off, removable pills for the chosen people, a bar that creates the group,
 * and a round check mark. Every piece only reads a ChoixNouveau value and sends each change out
 * through a callback (choisir, basculer, enlever, changerNom, creer), so the caller owns all state
 * except the remembered scroll positions. Puce is the shared pill that both the service row and
 * the chosen-people row draw with, and it passes its chosen colour to the content it wraps.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.dalrilio.android.ChoixNouveau
import ca.dalrilio.android.R
import ca.dalrilio.android.Service
import ca.dalrilio.android.t

/// Une pastille cliquable en forme de pilule. Active, elle prend la
/// couleur d'accent ; non permise, elle n'est plus cliquable et reste
/// attenuee (sauf en mode ega).
@Composable
fun Puce(actif: Boolean, permise: Boolean, onClick: () -> Unit, contenu: @Composable RowScope.(Color) -> Unit) {
    // Active is tested first, so a pill that is active but not permitted still gets P.accent
    // rather than P.textePale.
    val couleur = when {
        actif -> P.accent
        permise -> P.texteFort
        else -> P.textePale
    }
    // Clip comes before background so the fill follows the pill shape. The click handler is added
    // only when permise is true. The 0.45 alpha applies only when neither permise nor P.ega holds.
    Row(
        modifier = Modifier
            .height(34.dp)
            .clip(formePilule)
            .background(if (actif) P.choisi else P.champ)
            .border(1.dp, if (actif) P.accent else P.traitFin, formePilule)
            .then(if (permise) Modifier.clickable(onClick = onClick) else Modifier)
            .then(if (permise || P.ega) Modifier else Modifier.alpha(0.45f))
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { contenu(couleur) }
}

/// Les pastilles de service en tete : Tout, puis un logo par service
/// connecte.
@Composable
fun PucesServices(choix: ChoixNouveau, connectes: List<Service>, choisir: (Service?) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tout is active when no filter is set, and it can only be tapped while no service is
        // locked, so once verrou is set this pill cannot clear the filter.
        Puce(choix.filtre == null, choix.verrou == null, { choisir(null) }) { couleur ->
            Text(
                t("Tout"),
                color = couleur,
                fontSize = 14.sp,
                fontWeight = if (choix.filtre == null) FontWeight.SemiBold else null,
            )
        }
        // One pill per connected service, in list order; an empty list leaves only the Tout pill.
        for (service in connectes) {
            val actif = choix.filtre == service
            // Whether the pill can be tapped is decided entirely by choix.pucePermise; tapping
            // passes that service to choisir.
            Puce(actif, choix.pucePermise(service), { choisir(service) }) { couleur ->
                Image(
                    painter = painterResource(iconeService(service)),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp).clip(formeLogo(18.dp)),
                )
                Text(
                    service.court,
                    color = couleur,
                    fontSize = 14.sp,
                    fontWeight = if (actif) FontWeight.SemiBold else null,
                    maxLines = 1,
                )
            }
        }
    }
}

/// La rangee qui active le mode groupe. Elle reste affichee, attenuee
/// et non cliquable, quand le groupe n'est pas offert pour le service
/// courant.
@Composable
fun LigneCreerGroupe(choix: ChoixNouveau, connectes: List<Service>, basculer: () -> Unit) {
    // Read once so the click handler, the alpha, the title colour and the subtitle all follow the
    // same value.
    val groupeOffert = choix.groupeOffert
    Column {
        // The row's background shows group mode; the row is tappable only when the group is
        // offered, and then the tap goes to basculer.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (choix.groupe) Modifier.background(P.choisi) else Modifier)
                .then(if (groupeOffert) Modifier.clickable(onClick = basculer) else Modifier)
                .then(if (groupeOffert || P.ega) Modifier else Modifier.alpha(0.5f))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(formeRonde)
                    .background(if (choix.groupe) P.accentPlein else P.champ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painterResource(R.drawable.ic_groupe),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = if (choix.groupe) P.surAccent else P.accent,
                )
            }
            Spacer(Modifier.width(14.dp))
            // Weight 1 gives the text column the space that is left, which keeps the close icon at
            // the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(t("Créer un groupe"), color = if (groupeOffert) P.texteFort else P.textePale, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // Not offered wins over everything else; otherwise the prompt shows only while
                // group mode is on with nobody chosen, and in all other cases no subtitle is
                // drawn.
                val sous = when {
                    !groupeOffert -> t("Pas encore offert pour ce service")
                    choix.groupe && choix.choisis.isEmpty() -> t("Choisis les personnes du groupe")
                    else -> null
                }
                if (sous != null) Text(sous, color = P.textePale, fontSize = 13.sp, maxLines = 1)
            }
            // This icon has no click handler of its own; a tap on it reaches the row's handler,
            // which exists only when the group is offered.
            if (choix.groupe) Icon(Icons.Filled.Close, contentDescription = t("Fermer"), modifier = Modifier.size(20.dp), tint = P.textePale)
        }
        // Rappel affiche des qu'un service est verrouille pour le groupe.
        choix.verrou?.let {
            // Ellipsis with one line keeps the note to a single line on narrow screens.
            Text(
                t("Un groupe reste sur un seul service"),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = P.textePale,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/// Les personnes choisies en pastilles. Appuyer sur une pastille la
/// retire.
@Composable
fun PucesChoisis(choix: ChoixNouveau, enlever: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each entry splits into a key, which is what enlever receives, and a display name.
        for ((cle, nom) in choix.choisis) {
            // Passed as both active and permitted, so every chosen pill is accent-coloured and
            // tappable, and a tap removes that entry.
            Puce(true, true, { enlever(cle) }) { couleur ->
                Box(
                    modifier = Modifier.size(24.dp).clip(formeRonde).background(P.avatarDefaut),
                    contentAlignment = Alignment.Center,
                ) {
                    // White text sits on the P.avatarDefaut circle whatever the pill colour is.
                    Text(initialesCourtes(nom), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                }
                // Names wider than 150 dp are cut with an ellipsis so one long name cannot push
                // the row too far.
                Text(nom, modifier = Modifier.widthIn(max = 150.dp), color = couleur, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Icon(Icons.Filled.Close, contentDescription = t("Retirer"), modifier = Modifier.size(16.dp), tint = couleur)
            }
        }
    }
}

/**
 * Splits on runs of whitespace and takes the first letter or digit of each word, dropping words
 * that have none. It keeps the first two and uppercases them. For example "jean-luc  roy" gives j
 * and r, so "JR"; an empty or blank name gives an empty string.
 */
private fun initialesCourtes(nom: String): String {
    val initiales = nom.split(Regex("""\s+"""))
        .mapNotNull { mot -> mot.firstOrNull { it.isLetterOrDigit() } }
    return initiales.take(2).joinToString("").uppercase()
}

/// La barre qui cree le groupe ; rien n'est affiche sans service
/// verrouille. Le nom est facultatif et n'est demande que pour les
/// services qui nomment les groupes.
@Composable
fun BarreCreer(choix: ChoixNouveau, nom: String, changerNom: (String) -> Unit, creer: () -> Unit) {
    // Returns before composing anything when no service is locked, so the bar is absent until
    // verrou is set.
    val verrou = choix.verrou ?: return
    val pret = choix.pret
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The name field appears only for services where ChoixNouveau.nommeGroupes is true;
        // otherwise the space shows a hint instead.
        if (ChoixNouveau.nommeGroupes(verrou)) {
            Box(
                modifier = Modifier.weight(1f).champRond().padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Box stacks its children, so the placeholder is drawn under the field and only
                // while the name is empty.
                if (nom.isEmpty()) Text(t("Nom du groupe (facultatif)"), color = P.textePale, fontSize = 15.sp, maxLines = 1)
                BasicTextField(
                    value = nom,
                    onValueChange = changerNom,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = P.texteFort, fontSize = 15.sp, fontFamily = P.police),
                    singleLine = true,
                    cursorBrush = SolidColor(P.accent),
                )
            }
        } else {
            // When ready, an empty text still takes the weighted space, which keeps the button
            // pinned to the right.
            Text(
                if (pret) "" else t("Choisis au moins deux personnes"),
                modifier = Modifier.weight(1f),
                color = P.textePale,
                fontSize = 13.sp,
            )
        }
        Spacer(Modifier.width(10.dp))
        // The button is clickable only when pret is true, and its fill and text colour follow the
        // same flag.
        Box(
            modifier = Modifier
                .height(42.dp)
                .clip(formePilule)
                .background(if (pret) P.accentPlein else P.champ)
                .then(if (pret) Modifier.clickable(onClick = creer) else Modifier)
                .padding(horizontal = 18.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label joins the result of t for "Créer", a middle dot and the number of chosen
            // people; three chosen people end the label with "· 3".
            Text(
                "${t("Créer")} · ${choix.choisis.size}",
                color = if (pret) P.surAccent else P.textePale,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * A round check mark: a filled circle with a check when oui is true, otherwise an empty circle
 * with a P.traitFin outline.
 */
@Composable
fun Coche(oui: Boolean) {
    // Clip comes first so the fill is round; the border takes the same round shape.
    Box(
        modifier = Modifier
            .size(24.dp)
            .clip(formeRonde)
            .then(if (oui) Modifier.background(P.accentPlein) else Modifier.border(2.dp, P.traitFin, formeRonde)),
        contentAlignment = Alignment.Center,
    ) {
        if (oui) Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(16.dp), tint = P.surAccent)
    }
}
