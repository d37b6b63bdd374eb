/*
 * Shows a person's profile as a bottom sheet opened from a conversation. For one-to-one
 * conversations it also lists the other conversations grouped as the same person and offers
 * suggestions to confirm or refuse. The grouping comes from regrouper, fed with the candidate
 * conversations, Marques.personnes, the refusals and the phone contacts. Every change builds new
 * maps with lier, delier, refuser or choisirPrincipal and stores them through
 * Marques.changerPersonnes, which changes a remember key and makes the sheet regroup. EditionFiche
 * saves a personal contact, uploading the photo when there is a server. It can also write to
 * Google Contacts, in this order: permission check, cibleGoogle, user confirmation, then
 * ecrireContact.
 */
package ca.dalrilio.android.ui

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.Candidat
import ca.dalrilio.android.CibleContact
import ca.dalrilio.android.ContactPerso
import ca.dalrilio.android.Contacts
import ca.dalrilio.android.ContactsGoogle
import ca.dalrilio.android.ContactsPerso
import ca.dalrilio.android.Conv
import ca.dalrilio.android.Depot
import ca.dalrilio.android.LienFiche
import ca.dalrilio.android.Marques
import ca.dalrilio.android.Personnes
import ca.dalrilio.android.Raison
import ca.dalrilio.android.Service
import ca.dalrilio.android.choisirPrincipal
import ca.dalrilio.android.contactPerso
import ca.dalrilio.android.delier
import ca.dalrilio.android.lier
import ca.dalrilio.android.nomAffiche
import ca.dalrilio.android.numeroDe
import ca.dalrilio.android.photoPerso
import ca.dalrilio.android.refuser
import ca.dalrilio.android.regrouper
import ca.dalrilio.android.t
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A short alias for ComposableSingletonsFichePersonne, whose lambdas supply the fixed titles and
 * button contents used in the dialogs below.
 */
private val F get() = ComposableSingletonsFichePersonne

/**
 * A long toast, used below to report the outcome of a save.
 */
private fun dire(ctx: Context, texte: String) = Toast.makeText(ctx, texte, Toast.LENGTH_LONG).show()

/**
 * The when covers all three LienFiche values, and the chosen label is then translated through t().
 */
private fun libelleLien(l: LienFiche): String = t(
    when (l) { LienFiche.ANCRE -> "Ici"; LienFiche.MAIN -> "Lié à la main"; LienFiche.NUMERO -> "Même numéro" }
)

/**
 * Only Raison.CONTACT gets the phone-contact explanation. Every other reason is labelled as a very
 * close name.
 */
private fun libelleRaison(r: Raison): String =
    t(if (r == Raison.CONTACT) "Nom d'un contact du téléphone qui a ce numéro" else "Nom très proche")

/** Les conversations à une personne (ni groupes, ni grands salons), candidates au regroupement. */
private fun candidats(): List<Candidat> = (Depot.convs + Depot.archives)
    .filter { !it.group && !it.large }.distinctBy { it.id }
    .map { Candidat(it.id, it.name, numeroDe(it.id, it.number, it.members.firstOrNull(), it.name)) }

/** Les contacts du téléphone en (nom, numéro E.164). */
private fun contactsTel(): List<Pair<String, String>> =
    Contacts.liste.flatMap { ct -> ct.numeros.mapNotNull { n -> n.e164?.let { ct.nom to it } } }

/**
 * Fiche d'une personne (feuille du bas) : `FichePersonne(conv: Conv, fermer: () -> Unit, ouvrir: (String) -> Unit = {})`.
 * Renommer et changer la photo (contact perso, aussi dans les Contacts Google), les conversations
 * de la même personne sur d'autres services et les suggestions ; [ouvrir] ouvre une conversation liée.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun FichePersonne(conv: Conv, fermer: () -> Unit, ouvrir: (String) -> Unit = {}) {
    val ctx = LocalContext.current
    // Groups and large rooms show only the header: they get no rename button, no member list and
    // no link button.
    val seul = !conv.group && !conv.large
    // The grouping is recomputed only when one of these keys changes. The conversation and archive
    // lists are tracked by their sizes.
    val groupe = remember(conv.id, Marques.personnes, Marques.personnesRefus, Contacts.liste, Depot.convs.size, Depot.archives.size) {
        regrouper(conv.id, candidats(), Marques.personnes, Marques.personnesRefus, contactsTel())
    }
    // When the grouping returns no ids, the list falls back to this conversation alone, so lier,
    // refuser and the edit dialog always get at least one id.
    val ids = groupe.ids.ifEmpty { listOf(conv.id) }
    var edition by remember { mutableStateOf(false) }
    var lierAutre by remember { mutableStateOf(false) }

    // skipPartiallyExpanded opens the sheet straight at full height instead of stopping halfway.
    ModalBottomSheet(onDismissRequest = fermer, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = P.menu) {
        // verticalScroll lets long member and suggestion lists scroll inside the sheet.
        // navigationBarsPadding keeps the last button above the system bar.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).navigationBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Avatar(conv, 88.dp)
                // When nomAffiche returns null, the raw conversation name is shown instead.
                Text(nomAffiche(conv) ?: conv.name, color = P.texteFort, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(conv.service.titre, color = P.textePale, fontSize = 13.sp)
                // Sets the flag that opens EditionFiche below the sheet.
                if (seul) TextButton(onClick = { edition = true }, shape = formeBouton, content = { F.`lambda$1774291373`() })
            }
            if (seul) {
                // autres leaves out this conversation, but the list below still shows every
                // member, this conversation included.
                val autres = groupe.membres.filter { it.first != conv.id }
                if (autres.isNotEmpty()) {
                    // Conversations that Depot.conv cannot find are dropped. distinct() lists a
                    // service once even when several conversations use it.
                    val services = autres.mapNotNull { Depot.conv(it.first)?.service?.titre }.distinct()
                    Text(t("Même personne sur") + " " + services.joinToString(", "), color = P.texteFort, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Groupe {
                        // Each member is an (id, LienFiche) pair, and the link kind becomes the
                        // row's detail label.
                        groupe.membres.forEachIndexed { i, (id, lien) ->
                            val c = Depot.conv(id) ?: return@forEachIndexed
                            if (i > 0) HorizontalDivider(color = P.filet)
                            // For this conversation, ouvrir is null, so its row does not respond
                            // to taps. Tapping any other row closes the sheet first and then opens
                            // that conversation.
                            LigneMembre(c, lien, ids,
                                ouvrir = if (id != conv.id) ({ fermer(); ouvrir(id) }) else null)
                        }
                    }
                }
                if (groupe.suggestions.isNotEmpty()) {
                    Text(t("Est-ce la même personne ?"), color = P.texteFort, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Groupe {
                        // Each suggestion is an (id, Raison) pair, and the reason is shown as the
                        // detail line.
                        groupe.suggestions.forEachIndexed { i, (id, raison) ->
                            val c = Depot.conv(id) ?: return@forEachIndexed
                            if (i > 0) HorizontalDivider(color = P.filet)
                            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                                EnteteConv(c, libelleRaison(raison))
                                Row(Modifier.align(Alignment.End)) {
                                    // Refusing changes only the refusal map built by refuser for
                                    // this group and the suggested id. The person map is passed
                                    // through unchanged.
                                    TextButton(onClick = {
                                        Marques.changerPersonnes(Marques.personnes, refuser(Marques.personnesRefus, ids, id))
                                    }, shape = formeBouton) { Text(t("Pas la même personne"), color = P.texte) }
                                    // lier gets a freshly generated person id along with both
                                    // maps, and returns the new pair that is stored together.
                                    TextButton(onClick = {
                                        val (p, r) = lier(Marques.personnes, Marques.personnesRefus, ids, id, Personnes.nouvelId())
                                        Marques.changerPersonnes(p, r)
                                    }, shape = formeBouton) { Text(t("Oui"), color = P.accent) }
                                }
                            }
                        }
                    }
                }
                // This message shows only when there is neither another member nor any suggestion.
                if (autres.isEmpty() && groupe.suggestions.isEmpty()) {
                    Text(t("Aucune autre conversation trouvée pour cette personne."), color = P.textePale, fontSize = 13.sp)
                }
                // Manual linking stays available even while suggestions are shown.
                TextButton(onClick = { lierAutre = true }, shape = formeBouton) { Text(t("Lier une autre conversation…"), color = P.accent) }
            }
        }
    }
    // Both dialogs are declared after the sheet, so they draw above it. Each one closes by
    // resetting its own flag.
    if (edition) EditionFiche(conv, ids) { edition = false }
    if (lierAutre) ChoixLien(ids) { lierAutre = false }
}

/** Avatar, nom et service d'une conversation, avec une ligne de détail. */
@Composable
private fun EnteteConv(c: Conv, detail: String, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Avatar(c, 40.dp, propre = true)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(c.name, color = P.texteFort, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // The service title and the detail are joined by a middle dot, over at most two lines.
            Text(c.service.titre + " · " + detail, color = P.textePale, fontSize = 12.sp, maxLines = 2)
        }
    }
}

/** Une conversation de la personne ; le menu en fait la principale ou la délie. */
@Composable
private fun LigneMembre(c: Conv, lien: LienFiche, ids: List<String>, ouvrir: (() -> Unit)?) {
    // Each row keeps its own menu state, so opening one row's menu leaves the others closed.
    var menu by remember { mutableStateOf(false) }
    // The click is disabled when ouvrir is null, so the row has no ripple and does nothing.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = ouvrir != null) { ouvrir?.invoke() }.padding(start = 16.dp, top = 8.dp, bottom = 8.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        EnteteConv(c, libelleLien(lien), Modifier.weight(1f))
        Box {
            IconButton(onClick = { menu = true }) { Icon(Icons.Filled.MoreVert, t("Plus"), tint = P.icone) }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, containerColor = P.menu) {
                // choisirPrincipal makes this conversation the group's main one and returns only a
                // new person map. The refusals are passed on as they are.
                DropdownMenuItem(text = { Text(t("Utiliser ce nom et cette photo"), color = P.texteFort) }, onClick = {
                    menu = false
                    Marques.changerPersonnes(choisirPrincipal(Marques.personnes, ids, c.id, Personnes.nouvelId()), Marques.personnesRefus)
                })
                // Rows whose link is LienFiche.ANCRE get no unlink entry. delier returns both
                // maps, which are stored together.
                if (lien != LienFiche.ANCRE) DropdownMenuItem(text = { Text(t("Délier"), color = P.danger) }, onClick = {
                    menu = false
                    val (p, r) = delier(Marques.personnes, Marques.personnesRefus, ids, c.id)
                    Marques.changerPersonnes(p, r)
                })
            }
        }
    }
}

/** Puce de filtre : « Tout » ou un service ; le contenu reçoit la couleur du texte. */
@Composable
private fun PuceFiltre(choisie: Boolean, onClic: () -> Unit, contenu: @Composable RowScope.(Color) -> Unit) {
    // The content lambda receives the text colour, so custom chip content can match the chip's
    // state: surAccent on the gradient, texte on the outline.
    Row(
        Modifier.clip(formePilule)
            .let { if (choisie) it.background(P.degrade) else it.border(1.dp, P.traitFin, formePilule) }
            .clickable(onClick = onClic).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) { contenu(if (choisie) P.surAccent else P.texte) }
}

/** « Lier une autre conversation… » : recherche par nom, filtre par service, un toucher lie. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChoixLien(ids: List<String>, fermer: () -> Unit) {
    var texte by remember { mutableStateOf("") }
    var service by remember { mutableStateOf<Service?>(null) }
    // The list is built once when the dialog opens. Conversations that arrive while it is open do
    // not appear until it is reopened.
    val tous = remember { (Depot.convs + Depot.archives).filter { !it.group && !it.large }.distinctBy { it.id } }
    // The filter chips follow the order in which each service first appears in the list.
    val services = tous.map { it.service }.distinct()
    // Conversations already in the group are left out. The search is a trimmed, case-insensitive
    // substring match, and a blank search matches everything; for example, " ma " matches "Marie".
    val liste = tous.filter { it.id !in ids && (service == null || it.service == service) &&
        (texte.isBlank() || it.name.contains(texte.trim(), ignoreCase = true)) }
    AlertDialog(
        onDismissRequest = fermer,
        title = { Text(t("Lier une autre conversation…"), color = P.texteFort) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(texte, { texte = it }, Modifier.fillMaxWidth(), singleLine = true,
                    placeholder = { Text(t("Rechercher une conversation")) }, shape = formeChamp, colors = couleursChamp())
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The "all" chip is selected when no service is chosen, and tapping it clears
                    // the service filter.
                    PuceFiltre(service == null, { service = null }, fichePersonneTout)
                    services.forEach { s ->
                        PuceFiltre(service == s, { service = s }) { couleur ->
                            LogoService(s, taille = 16.dp)
                            Text(s.court, color = couleur, fontSize = 14.sp)
                        }
                    }
                }
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    // Keying by id works because tous was passed through distinctBy on the id,
                    // which gives every item a unique key.
                    items(liste, key = { it.id }) { c ->
                        EnteteConv(c, nomAffiche(c) ?: c.name, Modifier.fillMaxWidth().clickable {
                            // Linking changes Marques.personnes, a remember key of the sheet, so
                            // the sheet regroups as soon as this dialog closes.
                            val (p, r) = lier(Marques.personnes, Marques.personnesRefus, ids, c.id, Personnes.nouvelId())
                            Marques.changerPersonnes(p, r)
                            fermer()
                        }.padding(vertical = 6.dp))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = fermer, shape = formeBouton, content = F.`lambda$_545315794`) },
        shape = forme(20.dp), containerColor = P.menu,
    )
}

/**
 * « Changer le nom et la photo » : le contact perso de la personne ([ids], la conversation en tête),
 * la photo recadrée (et envoyée au serveur s'il y en a un), et au choix les Contacts Google.
 */
@Composable
private fun EditionFiche(conv: Conv, ids: List<String>, fermer: () -> Unit) {
    val ctx = LocalContext.current
    val portee = rememberCoroutineScope()
    // The existing personal contact, or null. It sets the starting name and checkbox, and decides
    // whether the restore button is shown.
    val existant = contactPerso(conv)
    val nom = remember { mutableStateOf(existant?.nom.orEmpty()) }
    // Chemin de la photo nouvellement choisie et recadrée ; vide = photo inchangée.
    val photo = remember { mutableStateOf("") }
    // This is worked out once when the dialog opens. Without any phone number among the ids, the
    // Google option stays disabled.
    val avecNumero = remember { ContactsGoogle.numeros(ids) { Depot.conv(it) }.isNotEmpty() }
    // The box starts checked only when a number exists and the existing contact was already marked
    // for Google.
    var google by remember { mutableStateOf(avecNumero && existant?.google == true) }
    var demandeAcces by remember { mutableStateOf(false) }
    var aConfirmer by remember { mutableStateOf<CibleContact?>(null) }
    // This flag disables the confirm buttons while a save or lookup is running, so a second tap
    // cannot start another one.
    var occupe by remember { mutableStateOf(false) }

    // A null uri, which means the user cancelled, does nothing. Otherwise the photo state and dire
    // are handed to traiterPhotoChoisie in a coroutine.
    val choisir = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) portee.launch { traiterPhotoChoisie(ctx, uri, photo, ::dire) }
    }

    // Enregistre la fiche dans Dalrilio ; rend la clé et la fiche, ou null si la photo n'a pas pu partir.
    suspend fun sauver(versGoogle: Boolean): Pair<String, ContactPerso>? {
        // stockee stays null when no new photo was chosen, and that null is what poser receives.
        var stockee: String? = null
        if (photo.value.isNotEmpty()) {
            // With a server, the upload runs on the IO dispatcher. Without one, the local path is
            // stored as it is.
            stockee = if (Depot.avecServeur) withContext(Dispatchers.IO) { televerserPhotoSafe(photo.value) } else photo.value
            // A failed upload stops here, before any Marques change, and the dialog stays open.
            if (stockee == null) { dire(ctx, t("La photo n'a pas pu être envoyée au serveur Dalrilio")); return null }
        }
        val cle = ContactsPerso.cle(Marques.contactsPerso, Marques.personnes, ids)
        val perso = ContactsPerso.poser(Marques.contactsPerso, cle, nom.value, stockee, versGoogle)
        // One call stores both the new contact map and the person map that relierFiche ties to
        // these ids.
        Marques.changerContactsPerso(perso, ContactsPerso.relierFiche(Marques.personnes, ids, Personnes.nouvelId()))
        // This also returns null if poser left no entry under cle.
        return perso[cle]?.let { cle to it }
    }

    // The optional message and fermer run only on success. On failure, sauver has already shown
    // its toast and the dialog stays open; occupe is cleared either way.
    fun dalrilioSeulement(message: String? = null) {
        occupe = true
        portee.launch {
            if (sauver(false) != null) { message?.let { dire(ctx, it) }; fermer() }
            occupe = false
        }
    }

    fun preparerGoogle() {
        occupe = true
        portee.launch {
            // cibleGoogle runs on the IO dispatcher. occupe is cleared before branching, because
            // dalrilioSeulement sets it again.
            val cible = withContext(Dispatchers.IO) { cibleGoogle(ctx, ids, nom, conv.name) }
            occupe = false
            // With no number, or with a new contact but no Google account, the save falls back to
            // Dalrilio only with an explanation. Any other target is stored in aConfirmer, which
            // opens the confirmation dialog.
            when {
                cible is CibleContact.SansNumero ->
                    dalrilioSeulement(t("Cette personne n'a pas de numéro de téléphone : enregistré dans Dalrilio seulement."))
                cible is CibleContact.Nouveau && cible.compte == null ->
                    dalrilioSeulement(t("Aucun compte Google sur ce téléphone : enregistré dans Dalrilio seulement."))
                else -> aConfirmer = cible
            }
        }
    }

    fun ecrireGoogle(cible: CibleContact) {
        occupe = true
        portee.launch {
            // The save in Dalrilio comes first. If it fails, nothing is written to Google and the
            // dialog stays open.
            val (cle, fiche) = sauver(true) ?: run { occupe = false; return@launch }
            // The photo sent to Google is the newly chosen file, or else the current personal
            // photo, or else empty.
            val locale = photo.value.ifEmpty { photoPerso(conv).orEmpty() }
            val ok = withContext(Dispatchers.IO) { ecrireContact(ctx, cible, nom.value.trim(), conv.name, locale) }
            if (ok) {
                ContactsGoogle.noterAppliquee(ctx, cle, fiche)
                dire(ctx, t("Enregistré dans Dalrilio et dans les Contacts Google."))
            } else {
                // When the write fails, the entry is stored again with the Google flag off, so it
                // is no longer marked as synced.
                Marques.changerContactsPerso(ContactsPerso.poser(Marques.contactsPerso, cle, fiche.nom, null, false))
                dire(ctx, t("Les Contacts Google n'ont pas pu être changés : enregistré dans Dalrilio seulement."))
            }
            // The dialog closes whether the write to Google worked or not.
            occupe = false
            fermer()
        }
    }

    // All requested permissions must be granted and permis must also pass before moving on. Any
    // refusal saves in Dalrilio only, with a message.
    val acces = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        if (res.values.all { it } && ContactsGoogle.permis(ctx)) preparerGoogle()
        else dalrilioSeulement(t("Permission refusée : enregistré dans Dalrilio seulement."))
    }

    AlertDialog(
        onDismissRequest = fermer,
        title = F.`lambda$1774291373`,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A newly chosen photo is previewed from its file; otherwise the
                    // conversation's current avatar is shown.
                    if (photo.value.isNotEmpty()) ImageFichier(photo.value, Modifier.cadreAvatar(64.dp), cote = 256)
                    else Avatar(conv, 64.dp, badge = false)
                    Spacer(Modifier.width(12.dp))
                    TextButton(onClick = { choisir.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        shape = formeBouton) { Text(t("Changer la photo"), color = P.accent) }
                }
                OutlinedTextField(nom.value, { nom.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text(t("Nom")) }, placeholder = { Text(conv.name) }, shape = formeChamp, colors = couleursChamp())
                // Both the row and the checkbox toggle the option, and both are disabled when
                // there is no number.
                Row(Modifier.clickable(enabled = avecNumero) { google = !google }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(google, { google = it }, enabled = avecNumero, colors = CheckboxDefaults.colors(checkedColor = P.accent))
                    Text(t("Enregistrer aussi dans les Contacts Google"), color = if (avecNumero) P.texte else P.textePale, fontSize = 14.sp)
                }
                if (!avecNumero) Text(t("Sans numéro de téléphone, le nom et la photo restent dans Dalrilio."), color = P.textePale, fontSize = 12.sp)
            }
        },
        confirmButton = {
            TextButton(enabled = !occupe, shape = formeBouton, onClick = {
                when {
                    // Unchecked saves in Dalrilio only. Checked with permission goes to the target
                    // lookup. Checked without permission first shows the explanation dialog.
                    !google -> dalrilioSeulement()
                    ContactsGoogle.permis(ctx) -> preparerGoogle()
                    else -> demandeAcces = true
                }
            }, content = F.`lambda$541994132`)
        },
        dismissButton = {
            Row {
                // Shown only when a personal contact exists. It calls retablir for these ids and
                // closes without saving.
                if (existant != null) TextButton(shape = formeBouton, onClick = {
                    Marques.changerContactsPerso(ContactsPerso.retablir(Marques.contactsPerso, Marques.personnes, ids))
                    fermer()
                }, content = F.`lambda$_1458858829`)
                TextButton(onClick = fermer, shape = formeBouton, content = F.`lambda$_545315794`)
            }
        },
        shape = forme(20.dp), containerColor = P.menu,
    )

    // The explanation shown before the system permission request. Confirming launches the request
    // with ContactsGoogle.PERMISSIONS; declining saves in Dalrilio only.
    if (demandeAcces) AlertDialog(
        onDismissRequest = { demandeAcces = false },
        title = F.`lambda$1460567944`,
        text = F.`lambda$_1608153561`,
        confirmButton = {
            TextButton(shape = formeBouton, onClick = { demandeAcces = false; acces.launch(ContactsGoogle.PERMISSIONS) },
                content = F.`lambda$1645604271`)
        },
        dismissButton = {
            TextButton(shape = formeBouton, onClick = { demandeAcces = false; dalrilioSeulement() }, content = F.`lambda$_196871443`)
        },
        shape = forme(20.dp), containerColor = P.menu,
    )

    // The confirmation dialog appears whenever preparerGoogle has stored a target.
    aConfirmer?.let { cible ->
        val question = when (cible) {
            is CibleContact.Existant -> t("Mettre à jour le contact « %s » (nom et photo) dans vos Contacts Google ?").replace("%s", cible.nom)
            is CibleContact.Nouveau -> t("Créer le contact « %s » (%n) dans le compte Google %c ?")
                .replace("%s", nom.value.trim().ifEmpty { conv.name }).replace("%n", cible.numero).replace("%c", cible.compte.orEmpty())
            // aConfirmer is only set in preparerGoogle's last branch, which never receives
            // SansNumero. The empty string only makes the when complete.
            CibleContact.SansNumero -> ""
        }
        // Both buttons clear aConfirmer first. Confirming writes to Google, and declining saves in
        // Dalrilio only.
        AlertDialog(
            onDismissRequest = { aConfirmer = null },
            title = F.`lambda$1999063167`,
            text = { Text(question, color = P.texte) },
            confirmButton = {
                TextButton(shape = formeBouton, enabled = !occupe, onClick = { aConfirmer = null; ecrireGoogle(cible) },
                    content = F.`lambda$_569653018`)
            },
            dismissButton = {
                TextButton(shape = formeBouton, onClick = { aConfirmer = null; dalrilioSeulement() }, content = F.`lambda$_1662288220`)
            },
            shape = forme(20.dp), containerColor = P.menu,
        )
    }
}
