/*
 * Holds shared composable lambdas for two SMS permission prompts: one asks consent to read SMS,
 * MMS and contacts, and one explains how to unlock restricted settings for an app installed
 * outside the Play Store. Button contents take a RowScope receiver, while titles and bodies do
 * not. Each one passes its text through t and draws it with Text.
 */
package ca.dalrilio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ca.dalrilio.android.t

/* Composables-lambdas singletons de l'écran Sms. */

internal val lambdaSmsContinuer: @Composable RowScope.() -> Unit = {
            Text(t("Continuer"), color = P.accent)
        }

/**
 * Decline button of the consent prompt; it shows the same text as lambdaSmsPlusTardParametres but
 * is a separate instance.
 */
internal val lambdaSmsPlusTard: @Composable RowScope.() -> Unit = {
            Text(t("Plus tard"), color = P.texteFort)
        }

internal val lambdaSmsTitre: @Composable () -> Unit = { Text(t("SMS du téléphone"), color = P.texteFort) }

/**
 * Consent body; its pieces are joined with + into a single string before t receives it.
 */
internal val lambdaSmsExplication: @Composable () -> Unit = {
                Text(
                    t(
                        "Dalrilio va lire les SMS et MMS de ce téléphone pour " +
                        "les afficher, et envoyer tes réponses par SMS. " +
                        "Android va demander l'accès aux SMS et aux contacts " +
                        "(pour les noms). Rien ne quitte le téléphone."
                    ),
                    color = P.texte,
                )
            }

/**
 * Confirm button of the restricted-settings prompt, drawn in P.accent like the consent prompt's
 * Continuer.
 */
internal val lambdaSmsOuvrirParametres: @Composable RowScope.() -> Unit = {
            Text(t("Ouvrir les paramètres"), color = P.accent)
        }

internal val lambdaSmsPlusTardParametres: @Composable RowScope.() -> Unit = {
            Text(t("Plus tard"), color = P.texteFort)
        }

internal val lambdaSmsAutoriser: @Composable () -> Unit = { Text(t("Autoriser les SMS"), color = P.texteFort) }

/**
 * Step-by-step body for the restricted-settings prompt, joined into one string before t is called.
 */
internal val lambdaSmsEtapes: @Composable () -> Unit = {
                Text(
                    t(
                        "Android bloque l'accès aux SMS pour les apps " +
                        "installées hors du Play Store. Dans la page de " +
                        "Dalrilio qui va s'ouvrir : touche ⋮ (en haut à " +
                        "droite) › « Autoriser les paramètres restreints », " +
                        "puis Autorisations › SMS › Autoriser. " +
                        "Reviens ensuite ici et touche de nouveau " +
                        "« Utiliser les SMS du téléphone »."
                    ),
                    color = P.texte,
                )
            }
