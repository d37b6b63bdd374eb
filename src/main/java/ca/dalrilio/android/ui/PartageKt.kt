package ca.dalrilio.android.ui

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.dalrilio.android.Partage
import ca.dalrilio.android.t

@Composable
internal fun Apercu(partage: Partage) {
    if (partage.uris.isNotEmpty()) {
        LazyRow(
            Modifier.fillMaxWidth().padding(top = 6.dp),
            contentPadding = PaddingValues(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys come from the URI strings, so the list must not hold the same URI twice:
            // LazyRow rejects duplicate keys.
            items(partage.uris.size, key = { partage.uris[it].toString() }) { i ->
                VignettePartage(partage.uris[i])
            }
        }
    }
    if (partage.texte.isNotEmpty()) {
        // A text that is only a link is shown with a link marker in the accent colour
        val estUrl = partage.texte.matches(Regex("^https?://\\S+$"))
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp).carte(16.dp)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // A subject identical to the text is skipped so the same line is not shown twice.
            if (partage.sujet.isNotEmpty() && partage.sujet != partage.texte) {
                Text(partage.sujet, color = P.texteFort, fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Text((if (estUrl) "🔗 " else "") + partage.texte, color = if (estUrl) P.accent else P.texte,
                fontSize = 14.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
        }
    }
    if (partage.vide) {
        Text(t("Rien à partager : écris un message."), color = P.textePale, fontSize = 14.sp,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp))
    }
}

@Composable
internal fun VignettePartage(uri: Uri) {
    val ctx = LocalContext.current
    // Starts at null and reloads whenever the URI changes, so the file name shows until the
    // thumbnail arrives, or for good if none is produced.
    val vignette by produceState<ImageBitmap?>(null, uri) { value = Envoi.vignette(ctx, uri) }
    // Keyed on the URI so the name is looked up once per file, not on every recomposition.
    val nom = remember(uri) { Envoi.nom(ctx, uri) }
    val cadre = Modifier.size(76.dp).carte(12.dp)
    // Local copy of the delegated state so the null check can smart-cast it.
    val v = vignette
    if (v != null) {
        Image(v, nom, cadre, contentScale = ContentScale.Crop)
    } else {
        // No thumbnail: show the file name instead
        Box(cadre.padding(6.dp), contentAlignment = Alignment.Center) {
            Text("📎 $nom", color = P.texte, fontSize = 10.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
        }
    }
}
