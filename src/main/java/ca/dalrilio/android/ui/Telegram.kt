/*
 * Drives Telegram account linking by showing one step at a time. AssociationTelegram picks the
 * step from Depot.apiTelegram and Depot.etapeTelegram, and closes through fini once
 * Depot.etat(Service.TELEGRAM) reports associe. Each step keeps its input in saveable local state
 * and passes it to a single Depot call: telegramApi, telegramNumero, telegramCode or
 * telegramMotDePasse. A step never moves to the next one itself; the next card appears only when
 * Depot's state changes. Cancelling goes through Depot.deconnecter, and Depot.erreur is shown
 * under whichever step is active.
 */
package ca.dalrilio.android.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Service
import ca.dalrilio.android.t

/**
 * Association de Telegram : d'abord les identifiants d'application (ApiTelegram),
 * puis le numéro, le code reçu et, si le compte en a un, le mot de passe ;
 * ou bien l'association par code QR. L'écran se ferme dès que le service est associé.
 */
@Composable
fun AssociationTelegram(fini: () -> Unit) {
    // True while the QR path is chosen, and saveable so it survives recreation such as rotation.
    // It is only read once the app credentials are set and the step is none of code, password or
    // attente.
    var enRoute by rememberSaveable { mutableStateOf(false) }
    val etat = Depot.etat(Service.TELEGRAM)
    // The effect restarts each time etat changes and also runs on first composition, so a service
    // that is already associated closes the screen at once.
    LaunchedEffect(etat) { if (etat.associe) fini() }

    Scaffold(
        topBar = { BarreHaut({ Text(t("Telegram")) }, navigationIcon = {
            IconButton(onClick = fini) { Icon(Icones.retour, contentDescription = "Retour") }
        }, colors = barreCouleurs()) },
        containerColor = P.ecran,
    ) { marges ->
        Column(
            Modifier.fillMaxSize().padding(marges).defilementAvecOmbre().navigationBarsPadding().imePadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The inner column is capped at 520dp and centred by the outer one, so on wide screens
            // the cards don't stretch across the whole width.
            Column(
                Modifier.widthIn(max = 520.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                val etape = Depot.etapeTelegram
                // Branch order matters. The credentials check comes first and uses != true, so a
                // null or false apiTelegram shows ApiTelegram even when etape is already "code" or
                // "password".
                when {
                    // api_id/api_hash d'abord (voir ApiTelegram)
                    Depot.apiTelegram != true -> ApiTelegram()
                    etape == "code" -> EtapeCode()
                    etape == "password" -> EtapeMotDePasse()
                    // While waiting, only a spinner is shown: there is no Cancel button and no
                    // input.
                    etape == "attente" -> Row(
                        Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top,
                    ) {
                        CircularProgressIndicator(color = P.accent)
                    }
                    enRoute -> {
                        EtapeQr(Service.TELEGRAM)
                        // Cancel leaves the QR path and tells Depot to disconnect Telegram, so the
                        // number step comes back with no pending login.
                        TextButton(onClick = { enRoute = false; Depot.deconnecter(Service.TELEGRAM) }, shape = formeBouton) {
                            Text(t("Annuler"))
                        }
                    }
                    else -> {
                        EtapeNumero()
                        TextButton(onClick = { enRoute = true }, shape = formeBouton) {
                            Text(t("Utiliser un code QR"))
                        }
                    }
                }
                // This Cancel sits outside the when and repeats its conditions, so it appears
                // exactly when the code or password branch was chosen.
                if (Depot.apiTelegram == true && (etape == "code" || etape == "password")) {
                    TextButton(onClick = { enRoute = false; Depot.deconnecter(Service.TELEGRAM) }, shape = formeBouton) {
                        Text(t("Annuler"))
                    }
                }
                // The error line is drawn below any branch, including the credentials card and the
                // spinner.
                Depot.erreur?.let { Text(it, color = P.danger, fontSize = 14.sp) }
            }
        }
    }
}

/** Étape 1 : les identifiants d'application Telegram, déclarés sur my.telegram.org. */
@Composable
fun ApiTelegram() {
    // The context is captured during composition because the click handler below runs outside the
    // composable scope.
    val contexte = LocalContext.current
    var apiId by rememberSaveable { mutableStateOf("") }
    var apiHash by rememberSaveable { mutableStateOf("") }
    // api_id must be 1 to 12 digits; for example "123456" passes and an empty field does not.
    // api_hash must be exactly 32 hex characters in either case, so a 31-character paste keeps
    // Valider disabled.
    val idValide = apiId.isNotEmpty() && apiId.length <= 12 && apiId.all { it.isDigit() }
    // l'api_hash : 32 caractères hexadécimaux
    val hashValide = apiHash.length == 32 && apiHash.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
    Column(
        Modifier.fillMaxWidth().carte(16.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(t("Application Telegram"), color = P.texteFort, fontWeight = FontWeight.SemiBold)
        Text(
            t("Telegram demande \u00e0 chaque application son propre identifiant. Cr\u00e9e le tien, gratuitement : connecte-toi sur my.telegram.org avec ton num\u00e9ro, ouvre \u00ab API development tools \u00bb, remplis le formulaire (nom et nom court au choix), puis copie ici l'api_id et l'api_hash. Ils restent sur ce t\u00e9l\u00e9phone."),
            color = P.texte, fontSize = 14.sp,
        )
        // runCatching absorbs the failure, such as ActivityNotFoundException, raised when no app
        // can open the link, so the tap does nothing instead of crashing.
        TextButton(
            onClick = { runCatching { contexte.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://my.telegram.org/apps"))) } },
            shape = formeBouton,
        ) { Text(t("Ouvrir my.telegram.org")) }
        // Even when credentials are already set, both fields still start empty; the note only
        // tells the user what entering new values is for.
        if (Depot.apiTelegram == true) {
            Text(
                t("Application r\u00e9gl\u00e9e. Pour la changer, entre un autre api_id et api_hash."),
                color = P.textePale, fontSize = 13.sp,
            )
        }
        // Non-digits are dropped as they are typed and the value is cut at 12 characters, so
        // invalid input never reaches the field.
        OutlinedTextField(
            value = apiId,
            onValueChange = { apiId = it.filter(Char::isDigit).take(12) },
            label = { Text("api_id") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            shape = formeChamp,
            colors = couleursChamp(),
        )
        // The hash is trimmed and cut to 32 characters but not filtered to hex. Stray characters
        // therefore stay visible and disable the button rather than vanishing, and a longer paste
        // keeps only its first 32 characters.
        OutlinedTextField(
            value = apiHash,
            onValueChange = { apiHash = it.trim().take(32) },
            label = { Text("api_hash") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            shape = formeChamp,
            colors = couleursChamp(),
        )
        // The hash is sent in lowercase and then cleared from the field, while apiId is kept. The
        // button is enabled only when both checks above pass.
        Button(
            onClick = { Depot.telegramApi(apiId, apiHash.lowercase()); apiHash = "" },
            enabled = idValide && hashValide,
            shape = formeBouton,
            colors = ButtonDefaults.buttonColors(containerColor = P.accentPlein, contentColor = P.surAccent),
        ) { Text(t("Valider")) }
    }
}

/** Étape 2 : le numéro, avec l'indicatif du pays. */
@Composable
private fun EtapeNumero() {
    // The field starts as "+1", which has a single digit, so the button stays disabled until a
    // full number is typed.
    var numero by rememberSaveable { mutableStateOf("+1") }
    val chiffres = numero.count(Char::isDigit)
    // The number is valid when it starts with '+' after trimming and holds 8 to 15 digits. For
    // example, "+1 555 555 0100" has 11 digits and passes. Spaces and dashes don't count toward
    // the total.
    val valide = numero.trim().startsWith("+") && chiffres in 8..15
    Column(
        Modifier.fillMaxWidth().carte(16.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            t("Entre ton num\u00e9ro Telegram, avec l'indicatif du pays : Telegram t'enverra un code."),
            color = P.texte, fontSize = 14.sp,
        )
        // Only digits, '+', spaces and dashes are kept, up to 22 characters, which leaves room for
        // separators around a 15-digit number.
        OutlinedTextField(
            value = numero,
            onValueChange = { numero = it.filter { c -> c.isDigit() || c == '+' || c == ' ' || c == '-' }.take(22) },
            label = { Text(t("Num\u00e9ro")) },
            placeholder = { Text("+1 555 555 0100") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            shape = formeChamp,
            colors = couleursChamp(),
        )
        // The number is rebuilt as "+" followed by its digits only, so "+1 555-555-0100" is sent
        // as "+15555550100" and any '+' after the first is dropped.
        Button(
            onClick = { Depot.telegramNumero("+" + numero.filter(Char::isDigit)) },
            enabled = valide,
            shape = formeBouton,
            colors = ButtonDefaults.buttonColors(containerColor = P.accentPlein, contentColor = P.surAccent),
        ) { Text(t("Envoyer le code")) }
    }
}

/** Étape 3 : le code de confirmation Telegram. */
@Composable
private fun EtapeCode() {
    // Unlike the password, the code stays in the field after it is submitted, so after an error it
    // can be corrected without retyping it.
    var code by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxWidth().carte(16.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            t("Entre le code que Telegram vient d'envoyer dans l'app Telegram (sur un autre appareil connect\u00e9), ou par SMS."),
            color = P.texte, fontSize = 14.sp,
        )
        // Only digits are kept, up to 8, and the NumberPassword keyboard shows digits and masks
        // them on entry.
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.filter(Char::isDigit).take(8) },
            label = { Text(t("Code")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            shape = formeChamp,
            colors = couleursChamp(),
        )
        // The code can be submitted once it has at least 4 digits; fewer than 4 keeps the button
        // disabled.
        Button(
            onClick = { Depot.telegramCode(code) },
            enabled = code.length >= 4,
            shape = formeBouton,
            colors = ButtonDefaults.buttonColors(containerColor = P.accentPlein, contentColor = P.surAccent),
        ) { Text(t("Valider")) }
    }
}

/** Étape 4, seulement si Telegram réclame un mot de passe 2FA. */
@Composable
private fun EtapeMotDePasse() {
    var motDePasse by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxWidth().carte(16.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            t("Ce compte est prot\u00e9g\u00e9 par un mot de passe (v\u00e9rification en deux \u00e9tapes)."),
            color = P.texte, fontSize = 14.sp,
        )
        // The hint line appears only when Depot.indiceTelegram is non-null.
        Depot.indiceTelegram?.let {
            Text(t("Indice :") + " " + it, color = P.textePale, fontSize = 13.sp)
        }
        // The password is neither trimmed nor filtered, so leading and trailing spaces are sent as
        // typed.
        OutlinedTextField(
            value = motDePasse,
            onValueChange = { motDePasse = it },
            label = { Text(t("Mot de passe")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            shape = formeChamp,
            colors = couleursChamp(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The field is cleared right after submitting, so a rejected password has to be typed
            // again. Submitting needs at least one character.
            Button(
                onClick = { Depot.telegramMotDePasse(motDePasse); motDePasse = "" },
                enabled = motDePasse.isNotEmpty(),
                shape = formeBouton,
                colors = ButtonDefaults.buttonColors(containerColor = P.accentPlein, contentColor = P.surAccent),
            ) { Text(t("Valider")) }
            Spacer(Modifier.size(8.dp))
        }
    }
}
