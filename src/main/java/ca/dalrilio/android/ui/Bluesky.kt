/*
 * Shows the screen that links a Bluesky account. It watches the Bluesky state in Depot and closes
 * itself through fini once that state reports associe; otherwise it offers a form for an
 * identifier and an app password. Submitting passes both strings to Depot.blueskyConnexion and
 * wipes the local password. While the state is Etat.ASSOCIATION, a spinner replaces the form, and
 * any Depot.erreur is shown under either view.
 */
package ca.dalrilio.android.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.ui.text.font.FontWeight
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Etat
import ca.dalrilio.android.Service
import ca.dalrilio.android.t

/** Saisie de l'identification Bluesky (identifiant + mot de passe d'app). */
@Composable
fun AssociationBluesky(fini: () -> Unit) {
    val context = LocalContext.current
    // The state is read during composition, so each change in Depot recomposes this screen and
    // restarts the effect below.
    val etat = Depot.etat(Service.BLUESKY)
    // Keyed on etat, this reruns on every state change. If the account is already associated when
    // the screen opens, fini runs on the first composition.
    LaunchedEffect(etat) { if (etat.associe) fini() }

    // rememberSaveable keeps the identifier across rotation and while the form is hidden during
    // Etat.ASSOCIATION, so it is still filled in after a failed attempt.
    var identifiant by rememberSaveable { mutableStateOf("") }
    // This is saved the same way, but the connect button empties it, so the password must be typed
    // again after every attempt.
    var motDePasse by rememberSaveable { mutableStateOf("") }

    // navigationBarsPadding consumes the bar insets first, so imePadding adds only the part of the
    // keyboard height above them; the 16dp margin comes last.
    Scaffold(
        topBar = {
            BarreHaut(
                title = { titreBluesky() },
                navigationIcon = { IconButton(onClick = fini) { iconeRetour() } },
                colors = barreCouleurs(),
            )
        },
        containerColor = P.ecran,
    ) { marges ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(marges)
                .defilementAvecOmbre()
                .navigationBarsPadding()
                .imePadding()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // widthIn before fillMaxWidth caps the card. On an 800dp-wide screen it fills only
            // 520dp and the outer column centres it.
            Column(
                modifier = Modifier
                    .widthIn(max = 520.dp)
                    .fillMaxWidth()
                    .carte(16.dp)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Only this exact state swaps the form out; every other state shows the form.
                if (etat == Etat.ASSOCIATION) {
                    // La connexion est en cours : ni texte d'explication, ni champs, ni bouton,
                    // seulement un sablier et un message.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                        CircularProgressIndicator(color = P.accent)
                    }
                    Text(t("Connexion…"), color = P.texte, fontSize = 14.sp)
                } else {
                    Text(
                        t(
                            "Dalrilio lit et envoie tes messages privés Bluesky. " +
                                "Il lui faut un mot de passe d'app qui a accès aux messages : " +
                                "dans Bluesky, Réglages → Confidentialité et sécurité → " +
                                "Mots de passe d'app → Ajouter, en cochant « Autoriser l'accès à vos messages privés ». " +
                                "Ton vrai mot de passe n'est jamais demandé.",
                        ),
                        color = P.texte,
                        fontSize = 14.sp,
                    )
                    // startActivity throws when no app can open the link; runCatching drops that
                    // exception, so the tap then does nothing.
                    TextButton(
                        onClick = {
                            runCatching {
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://bsky.app/settings/app-passwords"),
                                    ),
                                )
                            }
                        },
                        shape = formeBouton,
                    ) { lienMotsDePasse() }
                    // trim runs on every change, so a pasted " toi.bsky.social " becomes
                    // "toi.bsky.social"; take then keeps at most 256 characters.
                    OutlinedTextField(
                        value = identifiant,
                        onValueChange = { identifiant = it.trim().take(256) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { libelleIdentifiant() },
                        placeholder = { indiceIdentifiant() },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true,
                        shape = formeChamp,
                        colors = couleursChamp(),
                    )
                    // The same filtering applies with a 64-character cap. The keyboard type and
                    // PasswordVisualTransformation change only input and display; the state holds
                    // the plain text.
                    OutlinedTextField(
                        value = motDePasse,
                        onValueChange = { motDePasse = it.trim().take(64) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { libelleMotDePasse() },
                        placeholder = { indiceMotDePasse() },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                        shape = formeChamp,
                        colors = couleursChamp(),
                    )
                    // The arguments are read before motDePasse is cleared, so Depot receives the
                    // typed password. Clearing it then disables the button until a new password is
                    // entered.
                    Button(
                        onClick = {
                            Depot.blueskyConnexion(identifiant, motDePasse)
                            motDePasse = ""
                        },
                        enabled = identifiant.isNotEmpty() && motDePasse.isNotEmpty(),
                        shape = formeBouton,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = P.accentPlein,
                            contentColor = P.surAccent,
                        ),
                    ) { libelleConnexion() }
                }
                // This sits outside the if, so the error appears under the spinner as well as
                // under the form; null shows nothing.
                Depot.erreur?.let { Text(it, color = P.danger, fontSize = 14.sp) }
            }
        }
    }
}

// Les contenus des emplacements de l'écran Bluesky.
@Composable
private fun titreBluesky() = Text(t("Connecter Bluesky"), fontWeight = FontWeight.Bold)

/**
 * The second argument is the content description that accessibility services read for the back
 * button.
 */
@Composable
private fun iconeRetour() = Icon(Icons.AutoMirrored.Filled.ArrowBack, t("Retour"))

@Composable
private fun lienMotsDePasse() = Text(t("Ouvrir les mots de passe d'app"), color = P.accent)

@Composable
private fun libelleIdentifiant() = Text(t("Nom d'utilisateur ou courriel"))

/**
 * This is not passed through t, so the example identifier looks the same in every language.
 */
@Composable
private fun indiceIdentifiant() = Text("toi.bsky.social")

@Composable
private fun libelleMotDePasse() = Text(t("Mot de passe d'app"))

/**
 * This is also left untranslated; as a placeholder it never becomes the field value.
 */
@Composable
private fun indiceMotDePasse() = Text("xxxx-xxxx-xxxx-xxxx")

@Composable
private fun libelleConnexion() = Text(t("Se connecter"))
