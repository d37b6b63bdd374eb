package ca.dalrilio.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/**
 * Anneaux de story (Instagram, Messenger) : tout vient du service, qui les annonce
 * par conversation.
 */
object Stories {
    data class Story(
        val conv: String,
        val latest: Long,
        val until: Long,
        val seen: Boolean,
        val link: String,
        val service: String, // "instagram" | "facebook"
    )

    /** Story par conversation, toutes sources réunies. */
    val parConv = mutableStateMapOf<String, Story>()

    /** Messages d'indisponibilité par service. */
    val indispo = mutableStateMapOf<Service, String>()

    /** Horloge rafraîchie à la minute : suffit à l'expiration d'un cercle. */
    var horloge by mutableLongStateOf(System.currentTimeMillis())
        private set

    private val principal = Handler(Looper.getMainLooper())
    private var enMarche = false
    private val tic = object : Runnable {
        override fun run() {
            horloge = System.currentTimeMillis()
            // The tic reposts itself every 60 s on the main looper, so an expired ring can stay
            // drawn for up to a minute.
            principal.postDelayed(this, 60_000)
        }
    }

    fun demarrer() {
        // Repeated calls must not start a second tic chain, which would refresh the clock twice as
        // often.
        if (enMarche) return
        enMarche = true
        principal.postDelayed(tic, 60_000)
    }

    private val parService = HashMap<Service, Map<String, Story>>()

    /** Source `{items: [...], indispo}` d'un service : remplace tous ses anneaux. */
    fun recevoir(v: JSONObject, service: Service) {
        if (!Marques.stories ||
            (service != Service.INSTAGRAM && service != Service.MESSENGER)
        ) return
        val liste = v.optJSONArray("items")
        val map = HashMap<String, Story>()
        if (liste != null) for (j in 0 until liste.length()) {
            val o = liste.optJSONObject(j) ?: continue
            val conv = o.chaine("conv")
            val lien = o.chaine("link")
            // Entries with no conversation, or with a link outside these two https prefixes, are
            // dropped silently.
            if (conv.isEmpty() ||
                (!lien.startsWith("https://www.instagram.com/") && !lien.startsWith("https://www.facebook.com/"))
            ) continue
            map[conv] = Story(
                conv, o.optLong("latest", 0), o.optLong("until", 0),
                o.optBoolean("seen"), lien,
                o.chaine("service").ifEmpty { if (service == Service.INSTAGRAM) "instagram" else "facebook" },
            )
        }
        val msg = v.chaine("indispo")
        if (msg.isNotEmpty()) indispo[service] = msg else indispo.remove(service)
        // This replaces the whole map for the service, so conversations missing from this payload
        // lose their ring. A missing "items" array clears them all.
        parService[service] = map
        reconstruire()
    }

    private fun reconstruire() {
        val total = HashMap<String, Story>()
        // When two services announce the same conversation, the one put last wins, and HashMap
        // iteration order is not defined.
        for (m in parService.values) total.putAll(m)
        // Une écriture d'état par changement réel.
        parConv.keys.filter { !total.containsKey(it) }.forEach { parConv.remove(it) }
        // Story is a data class, so this compares fields and leaves unchanged entries untouched.
        for ((conv, s) in total) if (parConv[conv] != s) parConv[conv] = s
    }

    fun oublier(service: Service) {
        parService.remove(service)
        indispo.remove(service)
        reconstruire()
    }

    fun vider() = regle(false)

    fun regle(oui: Boolean) {
        if (oui) return
        parService.clear()
        parConv.clear()
        indispo.clear()
    }

    /** Story pas encore vue ET encore dans sa fenêtre — même décision que l'anneau dessiné. */
    fun active(id: String): Story? {
        if (!Marques.stories) return null
        val s = parConv[id] ?: return null
        // A null open time means never opened here. Opened at 100 with latest 100 hides the ring.
        // A newer latest of 150 shows it again.
        if (!cercleVisible(s.latest, s.until, s.seen, Marques.storiesOuvertes[id], horloge)) return null
        return s
    }

    /** Story couvrant cette conversation : même personne, Instagram d'abord. */
    fun pour(conv: Conv, propre: Boolean = false): Story? {
        // Group and large conversations never get a ring.
        if (conv.group || conv.large || !Marques.stories || parConv.isEmpty()) return null
        if (propre) return active(conv.id)
        val personne = Marques.personnes.firstOrNull { conv.id in it.convs }
        // A conversation that belongs to no person checks only its own id.
        return premiere(personne?.convs ?: listOf(conv.id))
    }

    /** Le premier anneau actif parmi ces conversations, Instagram d'abord. */
    fun premiere(ids: List<String>): Story? {
        val actives = ids.mapNotNull { active(it) }
        return actives.firstOrNull { it.service == "instagram" } ?: actives.firstOrNull()
    }

    fun ouvrir(ctx: Context, s: Story) {
        // A failed launch, such as no app for the link, is swallowed, and the story is still
        // recorded as opened below.
        runCatching {
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(s.link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        Marques.storyOuverte(s.conv, s.latest)
    }
}

/** Cercle visible, fonction pure : la story n'a pas expiré, n'est pas vue, et n'a pas été
 *  ouverte ici depuis sa dernière mise à jour. */
fun cercleVisible(latest: Long, until: Long, seen: Boolean, ouverte: Long?, maintenant: Long): Boolean =
    maintenant < until && !seen && (ouverte == null || latest > ouverte)
