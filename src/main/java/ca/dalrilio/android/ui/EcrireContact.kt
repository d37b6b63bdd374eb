package ca.dalrilio.android.ui

import android.content.Context
import ca.dalrilio.android.CibleContact
import ca.dalrilio.android.ContactsGoogle

/**
 * Écrit le contact `n` dans la cible choisie via ContactsGoogle ; vrai si l'écriture a réussi.
 */
internal fun ecrireContact(ctx: Context, cible: CibleContact, n: String, nomService: String, fichier: String): Boolean =
    ContactsGoogle.ecrire(ctx, cible, n, nomService, fichier)
