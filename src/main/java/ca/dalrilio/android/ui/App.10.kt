package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.dalrilio.android.ChoixNouveau
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Service
import ca.dalrilio.android.t

// La capsule « À : » du nouveau message, un élément de la liste : elle défile
// donc avec elle. Le focus est demandé via `requester`.
@Composable
private fun LazyItemScope.nomItem(requester: FocusRequester, tape: MutableState<String>) {
    // Capsule arrondie : marge de 12 × 4 dp autour, 12 × 10 dp à l'intérieur ;
    // hauteur selon le contenu.
    Row(champRond(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(t("À :"), color = P.textePale, fontSize = 16.sp)
        Spacer(Modifier.width(10.dp))
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (nomTape(tape).isEmpty()) {
                Text(t("Nom ou numéro de téléphone"), color = P.textePale, fontSize = 16.sp)
            }
            BasicTextField(
                value = nomTape(tape), onValueChange = { setNomTape(tape, it) },
                modifier = Modifier.fillMaxWidth().focusRequester(requester),
                textStyle = TextStyle(color = P.texteFort, fontSize = 16.sp, fontFamily = P.police),
                cursorBrush = SolidColor(P.accent),
                singleLine = true,
            )
        }
    }
}

// La barre « Créer le groupe » : crée le groupe sur le service verrouillé du
// choix (avec son nom seulement si ce service nomme les groupes), puis termine ;
// rien si aucun service n'est verrouillé.
@Composable
private fun LazyItemScope.barreCreerItem(quand: () -> Unit, choix: MutableState<ChoixNouveau>, groupe: MutableState<String>) {
    val c = choixNouveau(choix)
    val nom = nomGroupe(groupe)
    val creer: () -> Unit = remember(quand) {
        {
            choixNouveau(choix).verrou?.let {
                Depot.creerGroupe(it, choixNouveau(choix).membres, if (ChoixNouveau.nommeGroupes(it)) nomGroupe(groupe) else "")
                finir(quand)
            }
        }
    }
    BarreCreer(c, nom, { setNomGroupe(groupe, it) }, creer)
}

// Une suggestion Google Messages pour le texte tapé : en mode choix (`connue`),
// la toucher bascule ce destinataire dans le choix et une coche indique s'il y
// est ; sinon elle ouvre une nouvelle conversation Google Messages, puis termine.
@Composable
private fun LazyItemScope.suggestionItem(connue: Boolean, quand: () -> Unit, tape: MutableState<String>, choix: MutableState<ChoixNouveau>) {
    val c = nomTape(tape).trim()
    val sousTitre = if (connue) Service.GOOGLE.court else t("Nouveau message par Google Messages")
    Suggestion(c, sousTitre, Service.GOOGLE, null,
        coche = if (connue) choixNouveau(choix).estChoisi(c) else null,
        clic = remember(connue, c, quand) { { if (connue) basculer(choix, tape, c, c) else { Depot.nouvelleConversation(Service.GOOGLE, c); finir(quand) } } },
    )
}
