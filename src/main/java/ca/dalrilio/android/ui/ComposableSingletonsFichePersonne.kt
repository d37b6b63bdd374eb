/*
 * Holds the person sheet's fixed texts as composable lambdas stored once in an object, so each
 * caller reuses the same instance rather than building a new lambda on each recomposition. Lambdas
 * with a RowScope receiver fit Row-based content slots, as Material3 buttons take; the plain ones
 * fit title or body slots. Each passes a literal through t and colours the Text with a member of
 * P.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import ca.dalrilio.android.t

// Shared composable lambdas used by the person sheet screen.
internal object ComposableSingletonsFichePersonne {

    /**
     * Reads no caller state, so a single shared instance serves every use.
     */
    internal val `lambda$1774291373`: @Composable () -> Unit = {
        Text(
            t("Changer le nom et la photo"),
            color = P.texteFort,
        )
    }

    internal val `lambda$541994132`: @Composable RowScope.() -> Unit = {
        Text(
            t("Enregistrer"),
            color = P.accent,
        )
    }

    internal val `lambda$_1458858829`: @Composable RowScope.() -> Unit = {
        Text(
            t("Rétablir"),
            color = P.texte,
        )
    }

    internal val `lambda$_545315794`: @Composable RowScope.() -> Unit = {
        Text(
            t("Annuler"),
            color = P.texte,
        )
    }

    internal val `lambda$1460567944`: @Composable () -> Unit = {
        Text(
            t("Accès aux contacts"),
            color = P.texteFort,
        )
    }

    /**
     * Body text for the contacts-access prompt; it describes the read and write access requested
     * and that only this one contact changes.
     */
    internal val `lambda$_1608153561`: @Composable () -> Unit = {
        Text(
            t("Pour enregistrer ce nom et cette photo dans vos Contacts Google, Dalrilio doit pouvoir lire et modifier les contacts du téléphone. Il ne change que ce contact-là, et le carnet se synchronise lui-même avec Google."),
            color = P.texte,
        )
    }

    internal val `lambda$1645604271`: @Composable RowScope.() -> Unit = {
        Text(
            t("Continuer"),
            color = P.accent,
        )
    }

    internal val `lambda$_196871443`: @Composable RowScope.() -> Unit = {
        Text(
            t("Dalrilio seulement"),
            color = P.texte,
        )
    }

    internal val `lambda$1999063167`: @Composable () -> Unit = {
        Text(
            t("Contacts Google"),
            color = P.texteFort,
        )
    }

    /**
     * Same label and colour as the other Enregistrer lambda, but a separate instance.
     */
    internal val `lambda$_569653018`: @Composable RowScope.() -> Unit = {
        Text(
            t("Enregistrer"),
            color = P.accent,
        )
    }

    /**
     * Duplicates the earlier Dalrilio seulement lambda as its own instance.
     */
    internal val `lambda$_1662288220`: @Composable RowScope.() -> Unit = {
        Text(
            t("Dalrilio seulement"),
            color = P.texte,
        )
    }

    /**
     * Draws nothing.
     */
    internal val `lambda$_100754605`: @Composable () -> Unit = { }

    /**
     * Accepts a Color argument, ignores it and draws nothing.
     */
    internal val `lambda$_135009483`: @Composable RowScope.(Color) -> Unit = { _ -> }
}
