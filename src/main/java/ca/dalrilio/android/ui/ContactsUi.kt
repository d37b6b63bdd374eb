/*
 * Builds the settings block that lets contact photos replace conversation avatars, and the avatar
 * that shows such a photo. The path starts in ChoixContacts. Turning the first switch on while
 * access is missing calls the function returned by rememberDemandeContacts. That function shows
 * ExplicationContacts, and its OK button launches the system READ_CONTACTS request. The grant goes
 * to Contacts.apresDemande and then to the caller, which enables photos. All shared state sits in
 * Contacts (permis, refusee, photosActives, metaActives), and these composables read it on each
 * composition; LigneInterrupteur draws both switch rows.
 */
package ca.dalrilio.android.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.Contacts
import ca.dalrilio.android.Service
import ca.dalrilio.android.t

/** Demander l'accès aux contacts. Si l'accès n'est pas encore accordé, la fenêtre qui explique son
 *  usage s'affiche d'abord ; le « OK » la ferme et ouvre la demande système. Le résultat est remis à onResult. */
@Composable
fun rememberDemandeContacts(onResult: (Boolean) -> Unit = {}): () -> Unit {
    val context = LocalContext.current
    // The launcher and dialog callbacks below read this delegate, so they call the latest onResult
    // passed in rather than the one from the first composition.
    val onResult by rememberUpdatedState(onResult)
    // Remembered so the explanation dialog stays open across recompositions until one of its
    // buttons clears it.
    var demandeEnCours by remember { mutableStateOf(false) }
    // The callback receives true when READ_CONTACTS was granted and false otherwise.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The result reaches Contacts before onResult, so Contacts already has it when the
        // caller's callback runs.
        Contacts.apresDemande(it)
        onResult(it)
    }
    // Both buttons clear the flag first so the dialog leaves the composition. OK then opens the
    // system prompt, while Annuler reports false without asking the system.
    if (demandeEnCours) ExplicationContacts(onContinuer = {
        demandeEnCours = false
        launcher.launch(Manifest.permission.READ_CONTACTS)
    }, onAnnuler = {
        demandeEnCours = false
        onResult(false)
    })
    // This lambda is not remembered, so each recomposition returns a new instance.
    // Contacts.demarrer runs before permis is read. For example, if access is already granted,
    // onResult(true) fires at once and no dialog appears.
    return {
        Contacts.demarrer(context)
        if (Contacts.permis) onResult(true) else demandeEnCours = true
    }
}

/** Explication affichée avant la demande système : à quoi servent les contacts. */
@Composable
private fun ExplicationContacts(onContinuer: () -> Unit, onAnnuler: () -> Unit) {
    // onDismissRequest is onAnnuler, so back or a tap outside counts as a refusal and reports
    // false.
    AlertDialog(
        onDismissRequest = onAnnuler,
        title = { Text(t("Photos de vos contacts"), color = P.texteFort, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Text(
                t("Sur chaque conversation, la photo d'un contact enregistré remplace celle de GoogleMessages. Pour retrouver le contact : le numéro de téléphone (SMS/RCS), puis éventuellement le nom, uniquement s'il correspond à un seul contact. Vos contacts restent traités sur cet appareil, rien n'est envoyé ailleurs. Accès accordé ci-après. Vous pouvez le retirer à tout moment dans la gestion Contacts."),
                color = P.texte, fontSize = 14.sp,
            )
        },
        confirmButton = { TextButton(onClick = onContinuer, shape = formeBouton) { Text("OK", color = P.acc) } },
        dismissButton = { TextButton(onClick = onAnnuler, shape = formeBouton) { Text("Annuler", color = P.textePale) } },
        shape = forme(20.dp), containerColor = P.menu,
    )
}

/** Ouvre la fiche d'infos système de l'app, là où l'on réautorise un accès refusé. */
fun ouvrirParametresApp(ctx: Context) {
    // fromParts yields a package URI carrying this app's package name; FLAG_ACTIVITY_NEW_TASK lets
    // a non-activity Context start the screen.
    val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", ctx.packageName, null))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Any failure to open the screen is swallowed, so the tap then does nothing.
    try { ctx.startActivity(i) } catch (_: Throwable) {}
}

/** Bloc « Utiliser les photos de mes contacts » (deux étages : l'accès puis la portée). Si l'accès
 *  est refusé, propose d'ouvrir les réglages système de l'app pour le réautoriser. */
@Composable
fun ChoixContacts() {
    val context = LocalContext.current
    // The callback is remembered so it stays the same instance. It enables photos only on a grant,
    // and a refusal changes nothing.
    val demander = rememberDemandeContacts(remember { { ok: Boolean -> if (ok) Contacts.choisirPhotos(true) } })
    val photosActives = Contacts.photosActives
    val metaActives = Contacts.metaActives
    Groupe {
        // Turning off never needs access. Turning on applies directly when permis is set,
        // otherwise it goes through the explanation and system request, and photos are enabled
        // only if access is granted.
        LigneInterrupteur(
            t("Utiliser les photos de mes contacts"),
            t("La photo d'un contact du téléphone remplace celle de Google Messages, par le numéro."),
            photosActives,
            changer = { if (!it) Contacts.choisirPhotos(false) else if (Contacts.permis) Contacts.choisirPhotos(true) else demander() },
        )
        HorizontalDivider(color = P.filet)
        // While photos are off, this row is dimmed to 45% and disabled, but metaActives keeps its
        // stored value.
        Box(modifier = Modifier.alpha(if (photosActives) 1f else .45f)) {
            LigneInterrupteur(
                t("Aussi pour Messenger et Instagram (par le nom)"),
                t("Seulement quand un seul contact porte exactement le nom de la conversation."),
                metaActives, actif = photosActives,
                changer = { Contacts.choisirMeta(it) },
            )
        }
        // Shown only when Contacts reports the access as refused; Autoriser sends the user to the
        // app's system settings.
        if (Contacts.refusee) {
            HorizontalDivider(color = P.filet)
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // 8 dp round dot in the danger colour.
                Box(Modifier.size(8.dp).clip(formeRonde).background(P.danger))
                Spacer(Modifier.width(10.dp))
                Text(t("Accès aux contacts refusé"), color = P.texteFort, fontSize = 14.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = { ouvrirParametresApp(context) }, shape = formeBouton) {
                    Text(t("Autoriser"), color = P.acc, fontSize = 14.sp)
                }
            }
        }
    }
}

/** Titre + détail à gauche, interrupteur à droite : le motif de l'écran, réutilisé pour les 2 étages. */
@Composable
private fun LigneInterrupteur(titre: String, detail: String, oui: Boolean, actif: Boolean = true,
                               changer: (Boolean) -> Unit) {
    // The whole row toggles: a tap passes !oui to changer, and clicks are disabled when actif is
    // false.
    Row(Modifier.fillMaxWidth()
        .clickable(enabled = actif) { changer(!oui) }
        .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(titre, color = P.texteFort, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(detail, color = P.textePale, fontSize = 13.sp)
        }
        Spacer(Modifier.width(12.dp))
        // Changes from the switch are forwarded only when actif, because Interrupteur receives no
        // enabled flag here.
        Interrupteur(oui, changer = { if (actif) changer(it) })
    }
}

/** Photo réelle d'un contact (chemin local), avec le logo du réseau en pastille bas-droite.
 *  Sans photo : repli sur le logo seul. */
@Composable
fun PhotoContact(photo: String?, taille: Dp) {
    // Without a photo path, only the Google logo is drawn at full size, with no badge.
    if (photo == null) {
        Image(painterResource(iconeService(Service.GOOGLE)), null,
            modifier = Modifier.size(taille).clip(formeLogo(taille)))
        return
    }
    Box(Modifier.size(taille)) {
        // The local file is drawn inside the avatar frame over P.surface; pixels is 32 in retro
        // mode and 0 otherwise.
        ImageFichier(photo, modifier = Modifier.cadreAvatar(taille).background(P.surface),
            cote = 256, pixels = if (P.retro) 32 else 0)
        // Pastille du service, avec un liséré de la couleur du fond d'écran.
        val pastille = taille * 0.36f
        // The badge is 36% of the avatar (48 dp gives 17.28 dp) and sits bottom-right. The 2 dp
        // border in P.fond is drawn outside a 1 dp inset before the logo is clipped.
        Image(painterResource(iconeService(Service.GOOGLE)), null,
            modifier = Modifier.align(Alignment.BottomEnd).size(pastille)
                .border(2.dp, P.fond, formeLogo(pastille))
                .padding(1.dp).clip(formeLogo(pastille)))
    }
}
