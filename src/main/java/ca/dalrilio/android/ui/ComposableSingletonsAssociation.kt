/*
 * Stores the association screen's fixed icon and text slot contents as composable lambdas in an
 * object, so callers pass the same lambda instance on every recomposition instead of building a
 * new one. Lambdas with a RowScope receiver fit row-based content slots such as Material 3 button
 * content; the receiver-less ones fit icon, label and placeholder slots.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ca.dalrilio.android.t

/** Composable lambdas without captures, shared by the association screen. */
internal object ComposableSingletonsAssociation {
    /**
     * The call to t runs each time the lambda is composed, not when the object is initialized.
     */
    internal val closeIcon: @Composable () -> kotlin.Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = t("Fermer"),
        )
    }
    internal val associerButtonText: @Composable RowScope.() -> kotlin.Unit = {
        Text(
            text = t("Associer plutôt avec un numéro de téléphone"),
            color = P.accent,
        )
    }
    internal val afficherQrText: @Composable RowScope.() -> kotlin.Unit = {
        Text(
            text = t("Afficher plutôt un code QR (pour un autre appareil)"),
            color = P.accent,
        )
    }
    internal val phoneNumberLabel: @Composable () -> kotlin.Unit = {
        Text(text = t("Numéro de téléphone"))
    }
    /**
     * This sample number is shown as a literal, unlike the other strings here, which all go
     * through t.
     */
    internal val phoneNumberPlaceholder: @Composable () -> kotlin.Unit = {
        Text(text = "+1 514 555 1234")
    }
    internal val obtainCodeText: @Composable RowScope.() -> kotlin.Unit = {
        Text(text = t("Obtenir le code"))
    }
    internal val retryText: @Composable RowScope.() -> kotlin.Unit = {
        Text(
            text = t("Réessayer"),
            color = P.accent,
        )
    }
    internal val copyText: @Composable RowScope.() -> kotlin.Unit = {
        Text(text = t("Copier"))
    }
    /**
     * Uses P.textePale, while the other tinted texts use P.accent.
     */
    internal val changeNumberText: @Composable RowScope.() -> kotlin.Unit = {
        Text(
            text = t("Changer de numéro"),
            color = P.textePale,
        )
    }
}
