/*
 * Holds shared slot content for the Telegram connection screens as lambda values: the title, the
 * close icon, buttons to switch login method, the API key fields, and the phone number, code and
 * password steps. Each value is created once when the object initializes, so every caller passing
 * it as a slot gets the same lambda instance. Button slots take a RowScope receiver, matching
 * Material button content slots, while labels and placeholders take none.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import ca.dalrilio.android.t

// Configuration partagée des slots Telegram
object TelegramComposables {
    // Titre
    val connectTelegramTitle: @Composable () -> Unit = {
        Text(t("Connecter Telegram"), fontWeight = FontWeight.Bold)
    }
    // Fermeture
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = t("Fermer"))
    }
    // Boutons de sélection de méthode
    val phoneLoginButton: @Composable RowScope.() -> Unit = {
        Text(t("Se connecter plutôt avec mon numéro"), color = P.accent)
    }
    /**
     * Uses the same accent color as the phone-number switch; only the text differs.
     */
    val qrLoginButton: @Composable RowScope.() -> Unit = {
        Text(t("Se connecter plutôt avec un code QR"), color = P.accent)
    }
    /**
     * Colored with P.textePale rather than P.accent, unlike the two method-switch buttons.
     */
    val restartButton: @Composable RowScope.() -> Unit = {
        Text(t("Recommencer"), color = P.textePale)
    }
    // Authentification (clés API)
    val myTelegramLinkButton: @Composable RowScope.() -> Unit = {
        Text(t("Ouvrir my.telegram.org"), color = P.accent)
    }
    /**
     * The api_id and api_hash labels are literal strings not passed through t, so they stay the
     * same whatever t returns.
     */
    val apiIdLabel: @Composable () -> Unit = {
        Text("api_id")
    }
    val apiHashLabel: @Composable () -> Unit = {
        Text("api_hash")
    }
    val saveButton: @Composable RowScope.() -> Unit = {
        Text(t("Enregistrer"))
    }
    // Authentification (numéro de téléphone)
    val phoneNumberLabel: @Composable () -> Unit = {
        Text(t("Numéro de téléphone"))
    }
    /**
     * The placeholder is a fixed example number with country code, also kept outside t.
     */
    val phoneNumberPlaceholder: @Composable () -> Unit = {
        Text("+1 514 555 1234")
    }
    /**
     * Button text here sets no color, so it takes the content color supplied by the enclosing
     * button.
     */
    val receiveCodeButton: @Composable RowScope.() -> Unit = {
        Text(t("Recevoir un code"))
    }
    // Authentification (code de vérification)
    val codeLabel: @Composable () -> Unit = {
        Text(t("Code"))
    }
    val codeContinueButton: @Composable RowScope.() -> Unit = {
        Text(t("Continuer"))
    }
    // Authentification (mot de passe)
    val passwordLabel: @Composable () -> Unit = {
        Text(t("Mot de passe"))
    }
    /**
     * Shows the same text as codeContinueButton but is a separate value, so editing one leaves the
     * other unchanged.
     */
    val passwordContinueButton: @Composable RowScope.() -> Unit = {
        Text(t("Continuer"))
    }
}
