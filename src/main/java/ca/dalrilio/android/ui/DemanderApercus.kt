/*
 * Hands the message list, with Depot's current server connection, to Apercus.demander.
 */
package ca.dalrilio.android.ui

import ca.dalrilio.android.Apercus
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Msg

suspend fun demanderApercus(liste: List<Msg>) {
    Apercus.demander(liste, Depot.connexionServeur())
}
