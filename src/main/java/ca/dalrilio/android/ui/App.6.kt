package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ca.dalrilio.android.ContactTrouve
import ca.dalrilio.android.Contacts
import ca.dalrilio.android.Conv
import ca.dalrilio.android.Depot
import ca.dalrilio.android.GroupeAuto
import ca.dalrilio.android.LigneBoite
import ca.dalrilio.android.Marques
import ca.dalrilio.android.Service
import ca.dalrilio.android.t
import kotlinx.coroutines.CoroutineScope

private fun LazyListScope.listeContenu(
    vue: Vue, auto: GroupeAuto?, masque: Boolean, recherche: String,
    lignes: List<LigneBoite>, visibles: List<LigneBoite>, nbAnciennes: Int,
    convs: List<Conv>, memeGroupe: List<Conv>,
    onReglages: (SectionReglages) -> Unit, onAccueil: () -> Unit,
    onNouveauContact: (Service, String) -> Unit,
    pucesVisibles: MutableState<Boolean>, onPuce: (Vue) -> Unit, groupeAuto: MutableState<GroupeAuto?>,
    choixTete: String, onTeteSelection: (String) -> Unit, onTeteAction: (String) -> Unit,
    indexOuvert: Int, selectionActive: Boolean, scope: CoroutineScope, snackbar: SnackbarHostState,
    onAnciennes: () -> Unit, texte: MutableState<String>,
) {
    if (bannieresVisibles()) {
        item(key = "bannieres") { Bannieres { onReglages(SectionReglages.COMPTES) } }
    }
    // Carte d'accueil : seulement dans la vue Tout, hors groupe automatique.
    if (vue == Vue.Tout && auto == null && accueilVisible()) {
        item { Accueil(onAccueil, onNouveauContact) }
    }
    // In a service view the chips show even when pucesVisibles is off. They also need more than
    // one connected service, no search text and an unmasked list.
    if (!masque && recherche.isEmpty() && (pucesVisibles.value || vue is Vue.DuService) &&
        (vue == Vue.Tout || vue is Vue.DuService) && servicesConnectes().size > 1
    ) item("puces") { PucesInbox(vue, onPuce) }
    // In a group view, the group header is emitted here, before any empty message. The message
    // covers only this group.
    val vide: String? = when {
        auto != null -> {
            item("entete-groupe") { entetesGroupeContenu(auto, lignes, groupeAuto) }
            if (lignes.isEmpty()) t("Aucune conversation dans ce groupe") else null
        }
        // When nbAnciennes > 0 the "older" row is shown, so no empty message is needed.
        visibles.isEmpty() && nbAnciennes <= 0 -> when {
            recherche.isNotEmpty() -> t("Aucun résultat")
            vue == Vue.Archives && Depot.archivesEnAttente -> t("Chargement des archives…")
            vue == Vue.Archives -> t("Aucune conversation archivée")
            vue == Vue.Privees -> t("Aucune conversation privée : ajoutez-en par le menu d'une conversation.")
            vue == Vue.Favoris && Marques.favoris.isEmpty() ->
                t("Aucun favori : ajoutez-en par un appui long sur une conversation.")
            // Carte d'accueil visible : pas de message en double.
            !accueilVisible() ->
                if (convs.isEmpty()) t(if (Depot.services.any { Depot.etat(it).associe }) "Chargement des conversations…" else "Aucun compte connecté.")
                else t("Aucune conversation")
            else -> null
        }
        else -> null
    }
    if (vide != null) item {
        Text(vide, Modifier.fillMaxWidth().padding(32.dp), color = P.textePale)
    }
    if (memeGroupe.isNotEmpty()) item("head") { Head(memeGroupe, choixTete, onTeteSelection, onTeteAction) }
    // Keys must be unique across the whole list. Group rows carry the "groupe-auto-" prefix and
    // contact rows "t-" or "p-", so they stay apart from conversation ids and the fixed keys.
    itemsIndexed(
        lignes,
        key = { _, l -> when (l) { is LigneBoite.Conversation -> l.conv.id; is LigneBoite.Rangee -> "groupe-auto-" + l.groupe.cle } },
    ) { i, l ->
        ligneBoiteContenu(lignes, i, l, indexOuvert, selectionActive, onTeteSelection, onTeteAction,
            scope, vue, groupeAuto, snackbar, choixTete)
    }
    // Ligne « conversations anciennes » à la fin.
    if (nbAnciennes > 0) {
        item("anciennes") { LigneAnciennes(nbAnciennes, onAnciennes) }
    }
    // Nouvelle conversation : contacts du téléphone et personnes des ponts, hors vue Privées.
    if (recherche.length >= 2 && vue != Vue.Privees) {
        val tel = contactsTelephone(texte.value)
        val personnes = personnesPonts(tel)
        if (personnes.isEmpty() && tel.isEmpty()) {
            // Au moins un service prêt, rien de trouvé et aucune conversation visible.
            if (Depot.services.any { Depot.pret(it) } && visibles.isEmpty()) {
                // Shown only when a service is ready, the search found no one and no conversation
                // is visible.
                item { VueVide("Chargement des contacts…") }
            }
        } else {
            item("personnes") { TeteSection("Personnes") }
            items(tel, key = { "t-" + it.cle }, itemContent = { c ->
                Ligne(nomContact(c.nom), t("Contact") + " · " + formaterTelephone(c.telephone),
                    nombre = 0, horodatage = null, avatar = 45, onAvatarClic = null, estGroupe = false,
                    previewCouleur = P.sousTitre) { nav(Ecran.ContactEnvoi(c.nom, c.telephone, c.service)) }
                SeparateurManuel()
            })
            items(personnes, key = { "p-" + it.first }, itemContent = { pair ->
                Ligne(pair.first, pair.second, 0, null, 46, null, false, previewCouleur = P.sousTitre) {
                    nav(Ecran.Chat(pair.first, pair.first, "", "", null))
                }
                SeparateurManuel()
            })
        }
    }
    // The footer is always the last item.
    item { PiedDeListe() }
}

@Composable
private fun LazyItemScope.entetesGroupeContenu(
    auto: GroupeAuto,
    lignes: List<LigneBoite>,
    groupeAuto: MutableState<GroupeAuto?>,
) {
    // The header receives only conversation rows; group rows are dropped.
    val convsGroupe = lignes.mapNotNull { (it as? LigneBoite.Conversation)?.conv }
    // Closing the header clears the group and returns to the normal list.
    EnteteGroupe(auto, convsGroupe) { groupeAuto.value = null }
}

/**
 * The when is exhaustive over Service, so a new service will not compile until it gets a line
 * here. For Google, the stored number is shown when known, otherwise the id itself.
 */
fun detailPersonne(s: Service, id: String): String = when (s) {
    Service.GOOGLE -> t("Contact") + " · " + (Depot.numerosContacts[id] ?: id)
    Service.INSTAGRAM -> t("Nouvelle conversation Instagram")
    Service.MESSENGER -> t("Nouvelle conversation Messenger")
    Service.WHATSAPP -> t("Nouvelle conversation WhatsApp")
    Service.SIGNAL -> t("Nouvelle conversation Signal")
    Service.X -> t("Nouvelle conversation X")
    Service.TELEGRAM -> t("Nouvelle conversation Telegram")
    Service.BLUESKY -> t("Nouvelle conversation Bluesky")
    Service.DISCORD -> t("Nouvelle conversation Discord")
    Service.REDDIT -> t("Nouvelle conversation Reddit")
    Service.LINKEDIN -> t("Nouvelle conversation LinkedIn")
}

/** Contacts du téléphone qui correspondent à [texte], sans ceux qui ont déjà une conversation SMS. */
private fun contactsTelephone(texte: String): List<ContactTrouve> {
    // Without the contacts permission or a linked Google service, the result is always empty.
    if (Contacts.permis && Depot.etat(Service.GOOGLE).associe) {
        // Archived SMS conversations count too. Group and private conversations are left out, so
        // their contacts can still appear in results.
        val deja = (Depot.convs + Depot.archives)
            .filter { !it.group && it.service == Service.GOOGLE && !Marques.estPrivee(it.id) }
            .map { Contacts.cleDe(it.number) }
            .filter { it.isNotEmpty() }
            .toSet()
        // Blank keys were dropped above, so contacts without a key are never hidden here.
        return Contacts.chercher(texte).filter { !deja.contains(it.cle) }
    }
    return emptyList()
}
