package ca.dalrilio.android

import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat

/**
 * Contenu d'un partage : texte, sujet et URI reçus par ACTION_SEND/_MULTIPLE
 * (ou par le ClipData).
 */
class Partage(val texte: String, val sujet: String, val uris: List<Uri>) {
    /**
     * The subject alone does not make a share non-empty.
     */
    val vide: Boolean get() = texte.isBlank() && uris.isEmpty()

    companion object {
        fun lire(intent: Intent?, paquet: String): Partage {
            // A missing intent yields an empty share, for which vide is true.
            if (intent == null) return Partage("", "", emptyList())
            val textes = mutableListOf<String>()
            intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.let { textes += it.toString() }
            // The list form of EXTRA_TEXT is read only when no single text is present.
            if (textes.isEmpty()) {
                intent.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT)
                    ?.forEach { textes += it.toString() }
            }
            val sujet = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT)
                ?.toString().orEmpty()
            // Ensemble ordonné, pas liste : un même flux n'est gardé qu'une fois.
            val uris = linkedSetOf<Uri>()
            when (intent.action) {
                Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(
                    intent, Intent.EXTRA_STREAM, Uri::class.java
                )?.let { uris += it }
                Intent.ACTION_SEND_MULTIPLE ->
                    IntentCompat.getParcelableArrayListExtra(
                        intent, Intent.EXTRA_STREAM, Uri::class.java
                    )?.let { uris += it }
            }
            // Repli sur le ClipData quand aucun flux n'est fourni.
            if (uris.isEmpty()) {
                // Only items carrying a URI are taken; text-only items are skipped.
                intent.clipData?.let { cd ->
                    for (i in 0 until cd.itemCount) cd.getItemAt(i).uri?.let { uris += it }
                }
            }
            // Seuls les URI content:// d'autres apps sont gardés : les autres
            // schémas et nos propres authorities sont écartés.
            val autorisees = uris.filter { uri ->
                uri.scheme == "content" && uri.authority.let { a ->
                    a != null && a != "$paquet.fichiers"
                        && !a.startsWith("$paquet.")
                }
            }
            // Texts are joined one per line, then trimmed: [" a", "b "] gives "a\nb".
            return Partage(
                textes.joinToString("\n").trim(), sujet.trim(),
                autorisees
            )
        }
    }
}
