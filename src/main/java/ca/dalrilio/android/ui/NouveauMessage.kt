package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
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
import ca.dalrilio.android.Marques
import ca.dalrilio.android.Service
import ca.dalrilio.android.estNumero
import ca.dalrilio.android.nomAffiche
import ca.dalrilio.android.plier
import ca.dalrilio.android.t

/**
 * Feuille « Nouveau message » : le champ « À : », les puces de service, le mode groupe, puis les
 * conversations, contacts du téléphone, personnes des ponts et le numéro tapé qui correspondent.
 * Choisir une conversation l'ouvre ([ouvrir]) ; un contact, une personne ou un numéro en démarre
 * une (Depot.nouvelleConversation) ; en mode groupe, les choix forment un groupe (Depot.creerGroupe).
 * [fermer] retire la feuille.
 */
@Composable
fun NouveauMessage(fermer: () -> Unit, ouvrir: (String) -> Unit) {
    val recherche = remember { mutableStateOf("") }
    // En mode SMS du téléphone, Google ne porte pas les groupes (ChoixNouveau.creeGroupes).
    val choix = remember { mutableStateOf(ChoixNouveau(sms = Depot.smsActif)) }
    val nomGroupe = remember { mutableStateOf("") }
    val requester = remember { FocusRequester() }
    val saisie = recherche.value.trim()
    val servicesAffiches = Depot.services.filter { Depot.etat(it).associe && choix.value.montre(it) }.toSet()
    // Personnes des ponts (Depot.resultatsMeta) pour le texte tapé, sur les services montrés.
    LaunchedEffect(saisie, servicesAffiches) { Depot.chercherContacts(saisie, servicesAffiches) }
    val fin = remember(fermer) { NouveauMessageFermer(fermer) }
    ModalBottomSheet(
        onDismissRequest = fin,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = P.menu, contentColor = P.texteFort,
    ) {
        Row(Modifier.fillMaxWidth().padding(end = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = fin, content = ComposableSingletonsApp.closeIconBarre)
            ComposableSingletonsApp.nouveauMessageText()
        }
        // Le champ « À : » est un élément de la liste : il n'est attaché qu'après une première image.
        LaunchedEffect(Unit) { withFrameNanos { }; runCatching { requester.requestFocus() } }
        LazyColumn(Modifier.fillMaxSize()) {
            nouveauMessageListe(choix.value.groupe, plier(saisie), recherche, choix, nomGroupe,
                servicesAffiches, requester, fermer, ouvrir, estNumero(saisie))
        }
    }
}

// État de la feuille : lectures et écritures de ses MutableState.
private fun choixCourant(choix: State<ChoixNouveau>): ChoixNouveau = choix.value
private fun majChoix(choix: MutableState<ChoixNouveau>, valeur: ChoixNouveau) { choix.value = valeur }
private fun majTexte(texte: MutableState<String>, valeur: String) { texte.value = valeur }
private fun nomGroupe(groupe: State<String>): String = groupe.value
private fun setNomGroupe(groupe: MutableState<String>, valeur: String) { groupe.value = valeur }
private fun nomTape(tape: State<String>): String = tape.value
private fun setNomTape(tape: MutableState<String>, valeur: String) { tape.value = valeur }

/** Un tap en mode groupe : bascule [id] dans le choix ; une personne ajoutée vide le champ « À : ». */
internal fun nouveauMessageBasculer(choix: MutableState<ChoixNouveau>, texte: MutableState<String>, id: String, nom: String) {
    choix.value = choix.value.basculer(id, nom)
    if (choix.value.estChoisi(id)) texte.value = ""
}

/** Fin de la feuille, commune à toutes ses actions : oublie la recherche de personnes, puis ferme. */
internal fun nouveauMessageFinir(fermer: () -> Unit) {
    Depot.chercherContacts("")
    fermer()
}

// Contenu de la liste du nouveau message : groupe, filtres, conversations, contacts, personnes
// et texte affiché quand rien ne correspond.
private fun LazyListScope.nouveauMessageListe(
    avecConvs: Boolean,
    texte: String,
    recherche: MutableState<String>,
    choix: MutableState<ChoixNouveau>,
    nomGroupe: MutableState<String>,
    servicesAffiches: Set<Service>,
    requester: FocusRequester,
    action: () -> Unit,
    onChoix: (String) -> Unit,
    peutSms: Boolean,
) {
    // En-tête.
    item { nomItem(requester, recherche) }
    // Puces de service.
    item(key = "puces") {
        val c = choixCourant(choix)
        PucesServices(c, Depot.services.filter { Depot.etat(it).associe })
        // « Tout » (null) n'est permis que sans verrou : il retire le filtre et le groupe.
        { majChoix(choix, it?.let { s -> choixCourant(choix).avecFiltre(s) } ?: choixCourant(choix).copy(filtre = null, groupe = false)) }
    }
    // Nouveau groupe : refermer la ligne efface le nom du groupe.
    if (choixCourant(choix).groupeOffert || choixCourant(choix).groupe) {
        item(key = "groupe") {
            val c = choixCourant(choix)
            LigneCreerGroupe(c, Depot.services.filter { Depot.etat(it).associe }) {
                // The choice is read again after the toggle, so the group name is cleared only
                // when the row has just been closed.
                majChoix(choix, choixCourant(choix).basculerGroupe())
                if (!choixCourant(choix).groupe) majTexte(nomGroupe, "")
            }
        }
    }
    // Panier en cours et bouton de création.
    if (avecConvs && choixCourant(choix).choisis.isNotEmpty()) {
        item(key = "choisis") {
            val c = choixCourant(choix)
            PucesChoisis(c, { nouveauMessageBasculer(choix, recherche, it, "") })
        }
        item(key = "creer") { barreCreerItem(action, choix, nomGroupe) }
    }
    // With an empty search text only the header, chips, group row and basket are shown, and
    // neither results nor the "no result" line appear.
    if (texte.isEmpty()) return
    // Conversations correspondantes, sans doublons d'identifiant.
    val convs = if (avecConvs) emptyList()
    else (Depot.convs + Depot.archives)
        .filter { c ->
            !c.group && choixCourant(choix).montre(c.service) && !Marques.estPrivee(c.id) &&
                (plier(c.name).contains(texte) ||
                    plier(nomAffiche(c)).contains(texte) ||
                    c.members.any { plier(it).contains(texte) })
        }
        .distinctBy { it.id }
        .take(6)
    // The c-, t- and m- prefixes keep keys distinct across sections. distinctBy keeps them unique
    // within this one, since a LazyList rejects duplicate keys.
    items(convs, key = { "c-${it.id}" }) { conv ->
        LigneConversation(conv, action, onChoix)
    }
    // Contacts du téléphone, seulement si le service Google est montré.
    val tel = if (choixCourant(choix).montre(Service.GOOGLE))
        // Phone contacts are searched with the typed text, not with the folded texte.
        contactsTelephone(recherche.value) else emptyList()
    items(tel, key = { "t-${it.cle}" }) { c ->
        LigneContact(c, avecConvs, action, choix, recherche)
    }
    // Personnes des ponts, filtrées par service ; les groupes sont exclus quand avecConvs.
    val personnes = personnesPonts(tel, avecConvs)
        .filter { (id, _) ->
            choixCourant(choix).montre(Service.de(id)) && (!avecConvs || !ChoixNouveau.idGroupe(id))
        }
        .take(if (avecConvs) 12 else 8)
    // This holds at most 12 people when avecConvs is true, and 8 otherwise.
    items(personnes, key = { "m-${it.first}" }) { p ->
        LignePersonne(p, avecConvs, action, choix, recherche)
    }
    // The SMS row needs peutSms, an associated Google service, and Google not filtered out.
    val montrerSms = peutSms && Depot.etat(Service.GOOGLE).associe &&
        choixCourant(choix).montre(Service.GOOGLE)
    if (montrerSms) {
        item(key = "sms") { suggestionItem(avecConvs, action, recherche, choix) }
    }
    // Rien trouvé : « Recherche… » tant qu'un service prêt peut encore répondre.
    if (convs.isEmpty() && tel.isEmpty() && personnes.isEmpty() && !montrerSms) item {
        // "Recherche…" needs at least two characters and a ready displayed service. Otherwise
        // "Aucun résultat" is shown.
        val attendre = texte.length >= 2 && servicesAffiches.any { Depot.pret(it) }
        Text(t(if (attendre) "Recherche…" else "Aucun résultat"),
            modifier = Modifier.padding(24.dp), color = P.textePale)
    }
}

// La capsule « À : » du nouveau message, un élément de la liste : elle défile
// donc avec elle. Le focus est demandé via `requester`.
@Composable
private fun LazyItemScope.nomItem(requester: FocusRequester, tape: MutableState<String>) {
    // Capsule arrondie : marge de 12 × 4 dp autour, 12 × 10 dp à l'intérieur ;
    // hauteur selon le contenu.
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).champRond().padding(horizontal = 12.dp, vertical = 10.dp),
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
    val c = choixCourant(choix)
    val nom = nomGroupe(groupe)
    val creer: () -> Unit = remember(quand) {
        {
            choixCourant(choix).verrou?.let {
                Depot.creerGroupe(it, choixCourant(choix).membres, if (ChoixNouveau.nommeGroupes(it)) nomGroupe(groupe) else "")
                nouveauMessageFinir(quand)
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
        coche = if (connue) choixCourant(choix).estChoisi(c) else null,
        onClick = remember(connue, c, quand) { { if (connue) nouveauMessageBasculer(choix, tape, c, c) else { Depot.nouvelleConversation(Service.GOOGLE, c); nouveauMessageFinir(quand) } } },
    )
}
