/*
 * Shows one of three pairing states read from Depot, in priority order: a pending verification
 * with confirm and refuse buttons, the card of an already paired server, or the form where the
 * user types the server address and pairing code. Below whichever state is shown, Depot's busy
 * flag, error text and PIN request add a spinner, a message and the PIN restore. A LaunchedEffect
 * watches Depot.jumelageReussi and leaves the screen once pairing succeeds. The typed address and
 * code are local and kept by rememberSaveable, so they survive recreation of the screen.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.Depot
import ca.dalrilio.android.t

/**
 * Écran du serveur Dalrilio (mode client) : adresse et code de jumelage, puis comparaison du code de
 * vérification avant de jumeler ; ou le serveur déjà jumelé. Un jumelage réussi ferme l'écran.
 */
@Composable
fun ServeurDalrilio(surRetour: () -> Unit) {
    val s = ComposableSingletonsReglages
    // Prefilled from the currently paired server's address, or empty when there is none; the
    // initial value is read only when the state is first created, not on every recomposition.
    var adresse by rememberSaveable { mutableStateOf(Depot.serveur?.adresse.orEmpty()) }
    // The code always starts empty and is never prefilled.
    var code by rememberSaveable { mutableStateOf("") }
    // Keyed on the flag, so the effect restarts when a recomposition sees it change. The flag is
    // cleared before calling surRetour; if it stayed true, the next visit to this screen would
    // close at once.
    LaunchedEffect(Depot.jumelageReussi) {
        if (Depot.jumelageReussi) { Depot.jumelageReussi = false; surRetour() }
    }
    Scaffold(
        topBar = {
            BarreHaut(s.`lambda$_1150161298`,
                navigationIcon = { IconButton(onClick = surRetour, content = s.`lambda$_716568818`) },
                colors = barreCouleurs())
        },
        containerColor = P.ecran,
    ) { marges ->
        Column(
            Modifier.fillMaxSize().padding(marges).defilementAvecOmbre().navigationBarsPadding().imePadding().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Capped at 520dp and centred by the outer column, so the card does not stretch across
            // wide screens.
            Column(Modifier.widthIn(max = 520.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Copied into a local so the verif != null branch can use it as non-null; a
                // property of another object cannot be smart-cast.
                val verif = Depot.verifClient
                // Branch order sets priority: a pending verification wins even when a server is
                // already paired, and the form appears only when neither exists.
                when {
                    verif != null -> Column(
                        Modifier.fillMaxWidth().carte(16.dp).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(t("Le serveur") + " " + verif.adresse + " " + t("affiche-t-il ce code de vérification ?"),
                            color = P.texte, fontSize = 14.sp)
                        Text(verif.codeVerification, color = P.texteFort, fontSize = 34.sp, fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace, letterSpacing = 4.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Both answers are disabled while Depot.serveurOccupe is true, so a
                            // second tap cannot start another request while one is running.
                            Button(onClick = { Depot.jumelerClient() }, enabled = !Depot.serveurOccupe, shape = formeBouton,
                                content = s.`lambda$_530390370`)
                            OutlinedButton(onClick = { Depot.refuserVerification() }, enabled = !Depot.serveurOccupe,
                                shape = formeBouton, content = s.`lambda$_1202425892`)
                        }
                    }
                    Depot.serveur != null -> CarteServeurJumele()
                    else -> Column(
                        Modifier.fillMaxWidth().carte(16.dp).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text(t("Sur le serveur : dalrilio-serveur --jumeler (ou, au bureau, Réglages > Serveur Dalrilio > Jumeler un appareil). Entre ici son adresse et le code affiché."),
                            color = P.texte, fontSize = 14.sp)
                        // Trimmed on every keystroke, so spaces at either end are dropped as they
                        // are typed; spaces inside the text are kept.
                        OutlinedTextField(
                            value = adresse, onValueChange = { adresse = it.trim() },
                            label = s.`lambda$_884023121`, placeholder = s.`lambda$_761119184`,
                            singleLine = true, modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                            shape = formeChamp, colors = couleursChamp(),
                        )
                        // Keeps only digits, up to six. For example, pasting "12 34-5678" yields
                        // "123456".
                        OutlinedTextField(
                            value = code, onValueChange = { code = it.filter(Char::isDigit).take(6) },
                            label = s.`lambda$_1701281000`,
                            singleLine = true, modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            shape = formeChamp, colors = couleursChamp(),
                        )
                        // Sends the fields as they are; nothing here checks that the code has six
                        // digits or that the address is non-empty.
                        Button(onClick = { Depot.verifierClient(adresse, code) }, enabled = !Depot.serveurOccupe,
                            shape = formeBouton, content = s.`lambda$_1491844327`)
                    }
                }
                // Appears under any of the three states while Depot reports it is busy.
                if (Depot.serveurOccupe) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = P.accent, strokeWidth = 2.dp)
                    Text(t("Un instant…"), color = P.textePale, fontSize = 13.sp)
                }
                // Shown for as long as Depot holds an error; nothing on this screen clears it.
                Depot.erreurServeur?.let { Text(it, color = P.danger, fontSize = 14.sp) }
                if (Depot.besoinNip) RestaurerNip()
                // Renoncer au serveur : Dalrilio reste autonome sur cet appareil.
                if (Depot.serveur == null) TextButton(
                    onClick = { Depot.utiliserCetAppareil(); Depot.accueilAutonome = true; surRetour() },
                    shape = formeBouton,
                ) { Text(t("Sur cet appareil")) }
            }
        }
    }
}
