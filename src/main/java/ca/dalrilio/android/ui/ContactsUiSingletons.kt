/*
 * Holds fixed composable lambdas, each showing one string passed through t() in a colour from P.
 * Being top-level vals, the same instance is reused on every call. The RowScope receivers let some
 * be passed where row-scoped content is expected.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ca.dalrilio.android.t

// Contenus composables constants réutilisés par ContactsUi.kt.

internal val lambdaParametres: @Composable RowScope.() -> Unit = {
    Text(t("Paramètres"), color = P.accent)
}

internal val lambdaAccesContacts: @Composable () -> Unit = {
    Text(t("Accès aux contacts"), color = P.texteFort)
}

/**
 * The two literals are joined before t() runs, so t() receives the whole two-sentence text as one
 * argument.
 */
internal val lambdaDescriptionContacts: @Composable () -> Unit = {
    Text(
        t("Dalrilio peut montrer les photos de tes contacts et les proposer dans « Nouveau message ». " +
            "Tes contacts restent sur ce téléphone : ils ne sont jamais envoyés au serveur ni aux services."),
        color = P.texte
    )
}

internal val lambdaContinuer: @Composable RowScope.() -> Unit = {
    Text(t("Continuer"), color = P.accent)
}

/**
 * Uses P.texteFort rather than the P.accent of "Continuer", so the two choices are drawn in
 * different colours.
 */
internal val lambdaPlusTard: @Composable RowScope.() -> Unit = {
    Text(t("Plus tard"), color = P.texteFort)
}
