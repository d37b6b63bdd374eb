/*
 * Pairs a messaging service with this device, either by showing a QR code that another device
 * scans or, for WhatsApp, by asking for a pairing code tied to a phone number. Association
 * switches between the two steps, keeps that choice across recreation, and closes through fini
 * once Depot reports the service as associated. EtapeQr asks Depot for a link, encodes it with
 * ZXing in matriceQr and paints it with CodeQr. EtapeTelephone checks the number, sends it to
 * Depot, then shows the returned code, which copier puts on the clipboard. Progress, codes and
 * errors are all read from Depot rather than held here.
 */
package ca.dalrilio.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Service
import ca.dalrilio.android.t
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

/** Écran d'association d'un service : code QR à scanner, ou (WhatsApp) code
 *  obtenu avec un numéro de téléphone. */
@Composable
fun Association(service: Service, mode: String, fini: () -> Unit) {
    // Signal always opens on the QR step whatever mode says; other services open on it only when
    // mode is "qr". rememberSaveable keeps the toggle across configuration changes.
    var qr by rememberSaveable { mutableStateOf(service == Service.SIGNAL || mode == "qr") }
    val etat = Depot.etat(service)

    // Association réussie : on quitte l'écran.
    LaunchedEffect(etat) { if (etat.associe) fini() }

    Scaffold(
        containerColor = P.ecran,
        topBar = {
            BarreHaut(
                title = { Text(t(if (service == Service.SIGNAL) "Lier Signal" else "Associer WhatsApp"), fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = fini) { Icon(Icons.AutoMirrored.Filled.ArrowBack, t("Retour")) } },
                colors = barreCouleurs(),
            )
        },
    ) { marges ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(marges)
                .defilementAvecOmbre()
                .navigationBarsPadding()
                .imePadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Flipping qr removes one step from composition and adds the other, so returning
                // to the QR step relaunches its LaunchedEffect and calls Depot.associerQr again.
                if (qr) {
                    EtapeQr(service)
                    // WhatsApp : on peut aussi passer par le numéro de téléphone.
                    if (service == Service.WHATSAPP) {
                        TextButton(onClick = { qr = false }, shape = formeBouton) {
                            Text(t("Me connecter avec mon numéro de téléphone"))
                        }
                    }
                } else {
                    EtapeTelephone()
                    TextButton(onClick = { qr = true }, shape = formeBouton) { Text(t("Me connecter avec un code QR")) }
                }

                // One shared error line serves both steps; EtapeTelephone also reads Depot.erreur
                // to choose between its spinner and its retry button.
                Depot.erreur?.let { Text(it, color = P.danger, fontSize = 14.sp) }
            }
        }
    }
}

/** Liaison par QR : demande le lien au dépôt et l'affiche en code QR (ZXing). */
@Composable
fun EtapeQr(service: Service) {
    // Keyed on service, so the request runs when the step enters composition and again if the
    // service changes; the picture follows whatever link Depot.qr holds for this service.
    LaunchedEffect(service) { Depot.associerQr(service) }
    val lien = Depot.qr[service]
    Column(Modifier.fillMaxWidth().carte(16.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Any service other than Signal, Telegram or Discord falls through to the WhatsApp
        // wording.
        Text(
            if (service == Service.SIGNAL) t("Scanne-le avec un autre téléphone qui a Signal (Paramètres → Appareils liés). Les anciens messages ne sont pas récupérés.")
            else if (service == Service.TELEGRAM) t("Scanne-le avec un autre appareil qui a Telegram : Paramètres → Appareils → Connecter un appareil.")
            else if (service == Service.DISCORD) t("Scanne-le avec un autre appareil qui a Discord : Paramètres → Scanner le code QR.")
            else t("Scanne-le avec le téléphone qui a WhatsApp : Appareils connectés → Connecter un appareil."),
            color = P.texte, fontSize = 14.sp,
        )
        // The 14dp padding inside the white 260dp box stands in for the quiet zone that matriceQr
        // strips off, leaving a 232dp square for the modules.
        Box(Modifier.size(260.dp).clip(forme(12.dp)).background(Color.White).padding(14.dp), contentAlignment = Alignment.Center) {
            if (lien == null) CircularProgressIndicator(color = P.accent)
            else {
                // Keyed on the link, so the matrix is rebuilt only when the link text changes, not
                // on every recomposition.
                val matrice = remember(lien) { matriceQr(lien) }
                // If encoding failed, the box stays plain white with no spinner and no message.
                if (matrice != null) CodeQr(matrice, Modifier.fillMaxSize())
            }
        }
        Text(t("Le code se renouvelle tout seul."), color = P.textePale, fontSize = 12.sp)
    }
}

/** Encode le texte en matrice QR sans marge ; null si l'encodage échoue. */
private fun matriceQr(texte: String): BitMatrix? =
    try {
        // A requested size of 0 by 0 makes ZXing return its natural size, one cell per module, and
        // MARGIN 0 drops the built-in border, so CodeQr does all the scaling itself.
        QRCodeWriter().encode(texte, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 0))
    } catch (e: Exception) {
        // Any encoding failure, such as text too long for a QR code, becomes null for the caller.
        null
    }

/** Dessine la matrice ZXing sur un Canvas, centrée, un carré noir par module. */
@Composable
private fun CodeQr(matrice: BitMatrix, modifier: Modifier) {
    Canvas(modifier) {
        // The step comes from the larger matrix side and the smaller canvas side, so the code fits
        // both ways; e.g. 25 modules on a 700×600 px canvas give pas = 24, dx = (700 − 600) / 2 =
        // 50 and dy = 0.
        val n = maxOf(matrice.width, matrice.height)
        val pas = minOf(size.width, size.height) / n
        val dx = (size.width - matrice.width * pas) / 2f
        val dy = (size.height - matrice.height * pas) / 2f
        for (y in 0 until matrice.height) for (x in 0 until matrice.width) {
            // Each square is 0.5 px wider and taller than the step so that fractional steps leave
            // no hairline gaps between neighbouring dark modules.
            if (matrice[x, y]) drawRect(Color.Black, topLeft = Offset(dx + x * pas, dy + y * pas), size = Size(pas + 0.5f, pas + 0.5f))
        }
    }
}

/** Association par numéro de téléphone (WhatsApp) : le code reçu s'entre dans
 *  WhatsApp → Associer avec un numéro de téléphone. */
@Composable
private fun EtapeTelephone() {
    val ctx = LocalContext.current
    // The field starts with "+1" so the country-code prefix is already in place.
    var numero by rememberSaveable { mutableStateOf("+1") }
    var demande by rememberSaveable { mutableStateOf(false) }
    val code = Depot.codeAssociation[Service.WHATSAPP]
    val chiffres = numero.count { it.isDigit() }
    // Valid means the trimmed text starts with "+" and has 8 to 15 digits, the E.164 limit; "+1
    // 514 555 0123" has 11 digits and passes, while the starting "+1" has one and keeps the button
    // disabled.
    val valide = numero.trim().startsWith("+") && chiffres in 8..15

    Column(Modifier.fillMaxWidth().carte(16.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text(t("Associer avec un numéro de téléphone"), color = P.texteFort, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
        // The input form stays until Depot holds a WhatsApp code; after that the code view
        // replaces it.
        if (code == null) {
            Text(
                t("Entre le numéro du compte WhatsApp, avec l'indicatif du pays. WhatsApp te donnera un code à taper sur ce téléphone-là."),
                color = P.texte, fontSize = 14.sp,
            )
            OutlinedTextField(
                value = numero, onValueChange = { numero = it.filter { c -> c.isDigit() || c == '+' || c == ' ' || c == '-' }.take(22) },
                placeholder = { Text("+1 514 555 0123") }, label = { Text(t("Numéro")) },
                singleLine = true, shape = formeChamp, colors = couleursChamp(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth(),
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Button(
                    onClick = { demande = true; Depot.associerTelephone("+" + numero.filter { it.isDigit() }) },
                    enabled = valide && !demande, shape = formeBouton,
                    colors = ButtonDefaults.buttonColors(containerColor = P.accentPlein, contentColor = P.surAccent),
                ) { Text(t("Obtenir le code")) }
                // The spinner shows only while a request is pending and Depot has no error.
                if (demande && Depot.erreur == null) { Spacer(Modifier.size(12.dp)); CircularProgressIndicator(Modifier.size(22.dp), color = P.accent, strokeWidth = 2.dp) }
            }
            // Retrying only resets demande, which re-enables the button for another attempt.
            if (demande && Depot.erreur != null) TextButton(onClick = { demande = false }, shape = formeBouton) { Text(t("Réessayer")) }
        } else {
            // Le code à entrer dans WhatsApp.
            Text(
                code, color = P.texteFort, fontSize = 40.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 3.sp,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            )
            // ctx was captured during composition because the click lambda runs outside it.
            OutlinedButton(onClick = { copier(ctx, code) }, shape = formeBouton, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Icon(Icons.Default.ContentCopy, null, Modifier.size(16.dp)); Spacer(Modifier.size(6.dp)); Text(t("Copier le code"))
            }
            Text(
                t("Dans WhatsApp : Appareils connectés → Connecter un appareil → Associer avec un numéro de téléphone"),
                color = P.texte, fontSize = 14.sp,
            )
            Text(t("Puis tape ce code. Le code expire après quelques minutes."), color = P.textePale, fontSize = 13.sp)
            Spacer(Modifier.height(2.dp))
            // Clearing the stored code returns to the input form with the button enabled again;
            // the typed number is kept.
            TextButton(onClick = { demande = false; Depot.codeAssociation.remove(Service.WHATSAPP) }, shape = formeBouton) { Text(t("Changer le numéro")) }
        }
    }
}

private fun copier(ctx: Context, texte: String) {
    // If the clipboard service is unavailable, nothing is copied and no message is shown.
    val cm = ctx.getSystemService(ClipboardManager::class.java) ?: return
    // "WhatsApp" is the clip label; the code itself is copied as plain text.
    cm.setPrimaryClip(ClipData.newPlainText("WhatsApp", texte))
}
