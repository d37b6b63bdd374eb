package ca.dalrilio.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Marques
import ca.dalrilio.android.Partage
import ca.dalrilio.android.Service
import ca.dalrilio.android.t
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import android.content.Context

/** Publie le partage (texte seul ou avec ses fichiers) vers une cible. */
private fun lancer(
    scope: CoroutineScope, avecFichiers: Boolean, ctx: Context, partage: Partage,
    message: MutableState<String>, c: Cible,
) {
    // Clears the previous outcome so a relaunch starts clean.
    c.erreurConnexion = null; c.erreurCopie = null; c.lance = false; c.tmps = emptyList()
    scope.launch {
        val svc = Service.de(c.conv)

        // Attendre au plus 40 s que le service soit prêt AVANT de publier.
        val connectee = withTimeoutOrNull(40_000) { pret(svc) } != null
        // A timeout and a null result from pret both count as not connected.
        if (!connectee) {
            c.erreurConnexion = String.format(t("%s n'est pas connecté pour l'instant."), svc.court); return@launch
        }

        val texte = texteAEnvoyer(partage, message)
        if (!avecFichiers) {
            // A null from Depot.envoyer leaves tmps empty, yet the target is still marked
            // launched.
            c.tmps = listOfNotNull(Depot.envoyer(c.conv, texte)); c.lance = true
        } else {
            c.copie = true
            Envoi.envoyer(ctx, c.conv, partage.uris, texte,
                onOk = { c.tmps = it; c.lance = true; c.copie = false },
                onErreur = { c.erreurCopie = it })
        }
    }
}

private fun envoyer(cibles: SnapshotStateList<String>, avecFichiers: Boolean,
                     target: MutableState<List<Cible>>, scope: CoroutineScope, ctx: Context,
                     partage: Partage, message: MutableState<String>) {
    // Copies the selection, then drops private targets and, when sending files, services without
    // file support.
    val choix = cibles.toList().filter { !Marques.estPrivee(it) && (!avecFichiers || Service.de(it).fichiers) }
    // With nothing eligible, target keeps its previous list.
    if (choix.isEmpty()) return
    val liste = choix.map { Cible(it) }
    target.value = liste
    for (c in liste) lancer(scope, avecFichiers, ctx, partage, message, c)
}
