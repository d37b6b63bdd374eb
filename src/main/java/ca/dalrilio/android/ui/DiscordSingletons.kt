/*
 * Holds fixed composable lambdas for the Discord connection screen's close icon, title and action
 * labels. Each is a top-level val, so the same instance is reused on every call. All text passes
 * through t().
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

// Contenus composables constants du flux de connexion Discord (QR + jeton).

internal val lambdaFermer: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = t("Fermer"))
}

internal val lambdaConnecterDiscord: @Composable () -> Unit = {
    Text(t("Connecter Discord"), fontWeight = FontWeight.Bold)
}

/**
 * The only label in this file with an explicit colour; the others use the colour their
 * surroundings provide.
 */
internal val lambdaRecommencer: @Composable RowScope.() -> Unit = {
    Text(t("Recommencer"), color = P.accent)
}

internal val lambdaSeConnecterQrCode: @Composable RowScope.() -> Unit = {
    Text(t("Se connecter avec un code QR"))
}

internal val lambdaJetonDiscord: @Composable () -> Unit = {
    Text(t("Jeton Discord"))
}

internal val lambdaSeConnecter: @Composable RowScope.() -> Unit = {
    Text(t("Se connecter"))
}
