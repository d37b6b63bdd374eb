/*
 * Asks for the SMS permissions in two steps and returns the action that starts the flow. Calling
 * the returned action sets explique, which shows the explanation dialog. Its confirm button
 * launches a system request for PontSms.PERMISSIONS. The result callback passes any READ_CONTACTS
 * answer to Contacts, then turns SMS on in Depot if both READ_SMS and SEND_SMS are granted.
 * Otherwise it sets refusé, which shows a second dialog that can open the app's settings page.
 */
package ca.dalrilio.android.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ca.dalrilio.android.Contacts
import ca.dalrilio.android.Depot
import ca.dalrilio.android.PontSms
import ca.dalrilio.android.R

/**
 * Demande des permissions SMS : un dialogue d'explication, puis la
 * demande au système. En cas de refus, un second dialogue propose
 * d'ouvrir les réglages de l'application.
 * Renvoie l'action qui ouvre le dialogue d'explication.
 */
@Composable
fun rememberDemandeSms(): () -> Unit {
    val ctx = LocalContext.current
    // Both flags are kept with remember, so they survive recomposition; each dialog is drawn only
    // while its flag is true.
    var explique by remember { mutableStateOf(false) }
    var refusé by remember { mutableStateOf(false) }

    // The callback receives a map from each requested permission to whether it was granted.
    val launcherPermy = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        // Une permission absente du résultat est relue auprès du système.
        fun accepté(p: String): Boolean =
            res[p] ?: (ctx.checkSelfPermission(p) ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED)
        // Si le carnet d'adresses faisait partie de la demande, on
        // transmet la réponse à Contacts.
        if (res.containsKey(android.Manifest.permission.READ_CONTACTS)) {
            // This runs only when READ_CONTACTS was among the requested permissions.
            Contacts.demarrer(ctx)
            Contacts.apresDemande(
                accepté(android.Manifest.permission.READ_CONTACTS)
            )
        }
        // Both permissions are required. For example, if READ_SMS is granted but SEND_SMS is
        // denied, the refusal dialog opens and Depot is left unchanged.
        if (accepté(android.Manifest.permission.READ_SMS) &&
            accepté(android.Manifest.permission.SEND_SMS)) {
            Depot.utiliserSms(ctx, true)
        } else {
            // Refus : on propose les réglages.
            refusé = true
        }
    }

    if (explique) {
        // The confirm button clears explique before launching the request, so the explanation
        // dialog is gone when the system prompt returns.
        AlertDialog(
            onDismissRequest = { explique = false },
            confirmButton = {
                TextButton(onClick = {
                    explique = false
                    launcherPermy.launch(PontSms.PERMISSIONS)
                }, shape = formeBouton) { Text(stringResource(R.string.sms_confirme)) }
            },
            dismissButton = {
                TextButton(onClick = { explique = false }, shape = formeBouton) {
                    Text(stringResource(R.string.annuler))
                }
            },
            title = { Text(stringResource(R.string.sms_titre)) },
            text = { Text(stringResource(R.string.sms_explique)) },
            containerColor = P.menu, shape = forme(20.dp)
        )
    }

    if (refusé) {
        // The intent's package URI, built from this app's package name, opens its application
        // details screen. FLAG_ACTIVITY_NEW_TASK lets startActivity work even when ctx is not an
        // Activity.
        AlertDialog(
            onDismissRequest = { refusé = false },
            confirmButton = {
                TextButton(onClick = {
                    refusé = false
                    ctx.startActivity(
                        Intent(
                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        ).setData(Uri.fromParts(
                            "package", ctx.packageName, null
                        )).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }, shape = formeBouton) { Text(stringResource(R.string.sms_refus_reglages)) }
            },
            dismissButton = {
                TextButton(onClick = { refusé = false }, shape = formeBouton) {
                    Text(stringResource(R.string.annuler))
                }
            },
            title = { Text(stringResource(R.string.sms_refus_titre)) },
            text = { Text(stringResource(R.string.sms_refus_texte)) },
            containerColor = P.menu, shape = forme(20.dp)
        )
    }

    // remember hands callers the same lambda on every recomposition; calling it only raises
    // explique.
    return remember { { explique = true } }
}
