package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import ca.dalrilio.android.ChoixNouveau
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Marques
import ca.dalrilio.android.Service
import ca.dalrilio.android.nomAffiche
import ca.dalrilio.android.plier
import ca.dalrilio.android.t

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
    onChoix: (Any?) -> Unit,
    peutSms: Boolean,
) {
    // En-tête.
    item { entete(requester, recherche) }
    // Puces de service.
    item(key = "puces") {
        val c = choixCourant(choix)
        PucesServices(c, Depot.services.filter { Depot.etat(it).associe })
        { majChoix(choix, choixCourant(choix).avecFiltre(it)) }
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
            PucesChoisis(c, { basculerChoix(choix, recherche, it, "") })
        }
        item(key = "creer") { creer(action, choix, nomGroupe) }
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
                    plier(c.nomAffiche()).contains(texte) ||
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
        // Phone contacts are searched with rechercheTexte(recherche), not with texte.
        contactsTelephone(rechercheTexte(recherche)) else emptyList()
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
        item(key = "sms") { sms(avecConvs, action, recherche, choix) }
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
