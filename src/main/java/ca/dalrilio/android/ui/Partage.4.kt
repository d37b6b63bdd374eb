package ca.dalrilio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.Depot
import ca.dalrilio.android.Marques
import ca.dalrilio.android.Partage
import ca.dalrilio.android.plier
import ca.dalrilio.android.t

/** Choix des conversations où envoyer le partage, avec le message et le bouton d'envoi. */
@Composable
private fun ColumnScope.Choix(
    partage: Partage, choix: List<String>, refusInitial: Boolean, message: String,
    changerMessage: (String) -> Unit, peutEnvoyer: Boolean, envoyer: () -> Unit,
) {
    val avecFichiers = partage.uris.isNotEmpty()
    var query by remember { mutableStateOf("") }

    Apercu(partage)
    Champ(message, changerMessage, t("Ajouter un message (facultatif)"), 4, null)
    Champ(query, { query = it }, t("Rechercher une conversation"), 1, Icons.Filled.Search)

    if (refusInitial) {
        Avis(t("Bluesky ne permet pas d'envoyer des fichiers en message privé. Choisis une autre conversation."))
    }

    // The query is trimmed before folding, so a query of only spaces counts as no search.
    val recherche = plier(query.trim())
    // Boîte et archives, sans doublons, sans les conversations en lecture seule ou privées.
    val convsEnvoyables = (Depot.boite + Depot.toutesArchives)
        .distinctBy { it.id }
        .filter { !it.readOnly && !Marques.estPrivee(it.id) }
    // Without a search, checked conversations come first, even archived ones, then the inbox.
    // distinctBy keeps the first copy, so a checked inbox conversation stays at the top. A checked
    // id that is read-only, private or no longer found is left out.
    val envoyables = if (recherche.isEmpty()) {
        // Sans recherche : les conversations cochées d'abord, puis celles de la boîte.
        (choix.mapNotNull { id -> convsEnvoyables.firstOrNull { it.id == id } } +
            Depot.boite.filter { !it.readOnly && !Marques.estPrivee(it.id) })
            .distinctBy { it.id }
    } else {
        // Both sides go through plier, so a match can come from the name, the display name, any
        // member or the service's short label.
        convsEnvoyables.filter { c ->
            plier(c.name).contains(recherche) ||
                plier(nomDe(c)).contains(recherche) ||
                c.members.any { plier(it).contains(recherche) } ||
                plier(c.service.court).contains(recherche)
        }
    }

    Text(
        t(if (recherche.isEmpty()) "Conversations récentes" else "Résultats"),
        Modifier.padding(start = 18.dp, top = 10.dp, bottom = 4.dp),
        color = P.textePale, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
    )
    // weight(1f) gives the list the leftover height, which keeps the button at the bottom.
    Box(Modifier.weight(1f).fillMaxWidth()) {
        if (envoyables.isEmpty()) {
            Text(
                if (recherche.isNotEmpty()) t("Aucun résultat")
                else t("Aucune conversation pour l'instant. Ouvre Dalrilio pour connecter tes messageries."),
                Modifier.padding(18.dp), color = P.textePale, fontSize = 14.sp,
            )
        } else LazyColumn(Modifier.fillMaxSize()) {
            // Keys must be unique in a LazyColumn; the distinctBy above guarantees this for
            // envoyables.
            items(envoyables, key = { it.id }) { c ->
                val coche = c.id in choix
                PublierRangee(
                    conv = c,
                    ouvrir = {},
                    annexe = {
                        if (coche) Icon(
                            Icons.Default.CheckCircle, contentDescription = null,
                            tint = P.accent, modifier = Modifier.size(16.dp),
                        )
                    },
                    utilisateur = null, apercu = avecFichiers,
                )
            }
        }
    }

    // Les conversations cochées, résumées quand il y en a plusieurs.
    if (choix.size > 1) LazyRow(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        contentPadding = PaddingValues(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Here the keys are the ids themselves, so choix must not hold the same id twice.
        items(choix.toList(), key = { it }) { id ->
            val conv = Depot.conv(id) ?: return@items
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(P.carte)
                    .padding(horizontal = 8.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(nomDe(conv), color = P.textePale, fontSize = 12.sp)
            }
        }
    }

    // Whether the button is enabled comes from peutEnvoyer, not from choix.
    GrosBouton(
        when {
            choix.isEmpty() -> t("Choisis une conversation")
            // Shows "…" when the single chosen id no longer resolves.
            choix.size == 1 -> t("Envoyer à %s").format(Depot.conv(choix[0])?.let { nomDe(it) } ?: "…")
            else -> t("Envoyer à %d conversations").format(choix.size)
        },
        Icons.AutoMirrored.Filled.Send,
        peutEnvoyer,
        envoyer,
    )
}
