package ca.dalrilio.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import ca.dalrilio.android.Conv
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Partage
import ca.dalrilio.android.Service
import ca.dalrilio.android.nomAffiche

private const val ATTENTE_CONNEXION_MS = 40_000L

/** Étape d'envoi d'une cible, déduite de ses erreurs et de l'état de ses messages temporaires. */
internal fun etape(c: Cible): Etape {
    // A connection error wins over every message state, even before launch.
    if (c.erreurConnexion != null) return Etape.ECHEC
    if (!c.lance) return Etape.ATTENTE
    val msgs = Depot.messages[c.conv].orEmpty()
    var enCours = false
    for (tmp in c.tmps) {
        // A temporary id with no matching message yet is skipped, so it counts neither as failed
        // nor as in progress.
        val m = msgs.firstOrNull { it.tmpId == tmp } ?: continue
        if (m.status == "ÉCHEC") return Etape.ECHEC
        if (m.local) enCours = true
    }
    if (enCours) return Etape.ENVOI
    // A copy error shows only once no message is still local, so sending stays visible until it
    // ends.
    if (c.erreurCopie != null) return Etape.ECHEC
    return Etape.ENVOYE
}

/** Vrai si la connexion a échoué ou si un message de la cible, en échec, peut être renvoyé. */
internal fun reessayable(c: Cible): Boolean =
    c.erreurConnexion != null || c.tmps.any { tmp ->
        Depot.peutReessayer(tmp) &&
            Depot.messages[c.conv].orEmpty().any { it.tmpId == tmp && it.status == "ÉCHEC" }
    }

internal fun nomDe(c: Conv): String {
    // Falls back from the display name to the joined members, then to the service's short name.
    val nom = c.nomAffiche().ifEmpty { c.members.joinToString(", ") }
    return nom.ifEmpty { c.service.court }
}

/** Feuillet de partage : choisir les conversations et y envoyer le partage. */
@Composable
fun EcranPartage(partage: Partage, choisie: String?, fermer: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    val avecFichiers = partage.uris.isNotEmpty()
    // Le service choisi ne prend pas de fichiers : il n'est pas présélectionné.
    val verrouillee = choisie != null && avecFichiers && !Service.de(choisie).fichiers
    val choisies = remember {
        mutableStateListOf<String>().apply {
            // The list starts empty when the chosen service cannot take the shared files.
            if (choisie != null && !verrouillee) add(choisie)
        }
    }

    var texteTape by remember { mutableStateOf("") }
    // null tant que l'envoi n'est pas lancé.
    var cibles by remember { mutableStateOf<List<Cible>?>(null) }
    // Entrée du feuillet : animée une seule fois, à l'ouverture.
    val etatEntree = remember { MutableTransitionState(false).apply { targetState = true } }

    // A local copy of the delegated state so the null checks below can smart-cast.
    val lot = cibles
    val enCopie = lot?.any { it.copie } ?: false
    // Retour bloqué tant qu'une cible est en copie.
    BackHandler(enabled = enCopie) { }

    // Only the typed text is trimmed. Empty parts are dropped, so "hi" and "abc" give "hi\nabc",
    // and "" and "abc" give "abc".
    fun texteAEnvoyer(): String =
        listOf(texteTape.trim(), partage.texte).filter { it.isNotEmpty() }.joinToString("\n")

    Box(
        Modifier
            .fillMaxSize()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {
                // Toucher hors du feuillet ferme l'écran tant que rien n'est lancé.
                if (lot == null) fermer()
            },
        contentAlignment = Alignment.BottomCenter,
    ) {
        AnimatedVisibility(
            visibleState = etatEntree,
            enter = slideInVertically { it / 3 } + fadeIn(),
        ) {
        }
    }
}
