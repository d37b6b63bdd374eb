/*
 * Builds the Compose screen that links a Discord account, either by a QR code scanned from another
 * device or by a pasted account token. It reads `Depot` state on each recomposition and picks one
 * of four views: a scanned-code confirmation, the QR step, a progress spinner, or the choice form.
 * `qr` and `jeton` are local saved state, while progress, the scanned code and errors come from
 * `Depot`. Actions go back to `Depot` through `deconnecter` and `discordJeton`, and `fini` is
 * called to leave the screen.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ca.dalrilio.android.Depot
import ca.dalrilio.android.Etat
import ca.dalrilio.android.Service
import ca.dalrilio.android.t

/**
 * `fini` is called by the close button and also automatically once the Discord state reports
 * `associe`.
 */
@Composable
fun AssociationDiscord(fini: () -> Unit) {
    // Kept with `rememberSaveable`, so the QR branch survives configuration changes such as
    // rotation.
    var qr by rememberSaveable { mutableStateOf(false) }
    var jeton by rememberSaveable { mutableStateOf("") }
    val etat = Depot.etat(Service.DISCORD)
    // The effect is keyed on `etat`, so it runs again on each state change. If the account is
    // already linked when the screen opens, `fini` runs at once.
    LaunchedEffect(etat) { if (etat.associe) fini() }
    Scaffold(
        topBar = { BarreHaut(lambdaConnecterDiscord, navigationIcon = { IconButton(onClick = fini) { lambdaFermer() } }, colors = barreCouleurs()) },
        containerColor = P.ecran
    ) { marges ->
        Column(
            Modifier.fillMaxSize().padding(marges).verticalScroll(rememberScrollState())
                .navigationBarsPadding().imePadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Caps the content at 520dp. The parent centres it horizontally, so it sits in the
            // middle on wide screens.
            Column(Modifier.widthIn(max = 520.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Copied to a local `val` so the null check below smart-casts it for the rest of
                // the branch.
                val codeLu = Depot.qrLuDiscord
                // The branch order sets priority: a scanned code wins over QR mode, and QR mode
                // wins over the in-progress spinner.
                if (codeLu != null) {
                    Column(
                        Modifier.fillMaxWidth().carte(16.dp).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(color = P.accent)
                        Text(
                            t("Code lu. Confirme la connexion sur l'autre appareil, dans Discord.")
                                + if (codeLu.isNotEmpty()) " ($codeLu)" else "",
                            color = P.texte, fontSize = 14.sp
                        )
                    }
                } else if (qr) {
                    EtapeQr(Service.DISCORD)
                    // Restarting leaves QR mode and disconnects the Discord service, which returns
                    // the screen to the form.
                    TextButton(onClick = { qr = false; Depot.deconnecter(Service.DISCORD) }, shape = formeBouton, content = lambdaRecommencer)
                } else if (etat == Etat.ASSOCIATION || etat == Etat.CONNEXION) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                        CircularProgressIndicator(color = P.accent)
                    }
                } else {
                    Column(Modifier.fillMaxWidth().carte(16.dp).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(
                            t("Dalrilio lit et envoie tes messages privés Discord (pas les salons des serveurs). " +
                                "Le plus simple : un code QR à scanner avec l'app Discord d'un autre appareil."),
                            color = P.texte, fontSize = 14.sp
                        )
                        Button(
                            { qr = true }, shape = formeBouton,
                            colors = ButtonDefaults.buttonColors(containerColor = P.accentPlein, contentColor = P.surAccent),
                            content = lambdaSeConnecterQrCode
                        )
                        Text(
                            t("Ou colle le jeton de ton compte (Discord dans un navigateur d'ordinateur → " +
                                "outils de développement → Réseau → en-tête « Authorization »). " +
                                "Ne le donne à personne : il ouvre ton compte."),
                            color = P.texte, fontSize = 14.sp
                        )
                        OutlinedTextField(
                            value = jeton,
                            onValueChange = { jeton = it.trim().trim('"').take(200) },
                            modifier = Modifier.fillMaxWidth(),
                            label = lambdaJetonDiscord,
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            shape = formeChamp, colors = couleursChamp()
                        )
                        Button(
                            { Depot.discordJeton(jeton); jeton = "" },
                            enabled = jeton.length >= 50 && jeton.none { it.isWhitespace() },
                            shape = formeBouton,
                            colors = ButtonDefaults.buttonColors(containerColor = P.accentPlein, contentColor = P.surAccent),
                            content = lambdaSeConnecter
                        )
                    }
                }
                // This notice appears under every branch.
                Text(
                    t("Discord n'autorise pas officiellement les clients tiers : utilise Dalrilio à tes risques. " +
                        "Dalrilio n'agit que sur tes actions."),
                    color = P.textePale, fontSize = 12.sp
                )
                // Any error from `Depot` is shown last, whichever branch is active, and only while
                // it is non-null.
                Depot.erreur?.let { Text(it, color = P.danger, fontSize = 14.sp) }
            }
        }
    }
}
