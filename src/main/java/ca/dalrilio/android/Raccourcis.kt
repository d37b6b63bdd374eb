package ca.dalrilio.android

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.Person
import androidx.core.content.LocusIdCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.PathParser
import androidx.core.graphics.drawable.IconCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** Dalrilio - Raccourcis de partage : les conversations récentes deviennent
 des cibles "Envoyer à…", dans l'ordre de récence, avec la photo de contact. */
object Raccourcis {

    private const val MAX = 10
    private const val ETIQUETTE = "dalrilio-raccourcis"
    /** Catégorie des raccourcis servant de cibles de partage. */
    const val CATEGORIE = "ca.dalrilio.CATEGORIE_PARTAGE"

    /** Instantané immuable d'une conversation, capturé sur le fil principal
     et confié au travailleur. */
    private class Fiche(
        val id: String, val nom: String, val photo: String?,
        val couleur: String, val groupe: Boolean, val time: Long,
    ) {
        /** Tout ce qui justifie de republier le raccourci. */
        val signature get() = "$nom|$photo|$time"
    }

    // Publication hors du fil d'UI, sur un fil unique : les tâches sont
    // exécutées l'une après l'autre.
    private val fil = Executors.newSingleThreadExecutor { r ->
        Thread(r, "raccourcis").also { it.isDaemon = true }
    }
    // Anti-rebond : plusieurs signaux rapprochés donnent une seule publication.
    private val principal = Handler(Looper.getMainLooper())
    private const val DELAI_MS = 2000L
    private var prevu = false
    /**
     * prevu is cleared before publier runs, so a signal that arrives during or after this pass
     * schedules a new one instead of being lost.
     */
    private val maj = Runnable { prevu = false; publier() }

    /** Contexte d'application, retenu à l'initialisation. */
    @Volatile
    private var appli: Context? = null

    fun initialiser(ctx: Context) { if (appli == null) appli = ctx.applicationContext }

    /** Demande une publication différée, regroupée avec les autres demandes
     du même délai. */
    fun noter() {
        // Signals before initialiser are dropped, not queued.
        if (appli == null || prevu) return
        prevu = true
        // This is a fixed window, not a sliding one: signals at 0 s, 0.5 s and 1.8 s give one
        // publication at 2 s.
        principal.postDelayed(maj, DELAI_MS)
    }

    /** Retire les raccourcis des conversations privées, puis demande une
     nouvelle publication. */
    fun privees() {
        val a = appli ?: return
        // The set is copied on the calling thread, so the worker does not read the live set.
        val ids = Marques.privees.toList()
        // Retrait sur le fil secondaire, avant la publication suivante.
        if (ids.isNotEmpty()) fil.execute { retirerPrivees(a, ids.toSet()) }
        noter()
    }

    private fun fiche(c: Conv): Fiche {
        // The name falls back to the display name, then the members joined by ", ", then the
        // service's short name.
        val nom = nomAffiche(c).ifEmpty { c.members.joinToString(", ") }.ifEmpty { c.service.court }
        // Une photo personnelle prime sur celle de l'annuaire, puis sur
        // l'avatar du dépôt et celui en cache.
        val photo = photoPerso(c)
            ?: Contacts.photoPour(c, true) ?: Depot.avatarDe(c) ?: CacheMarques.avatar(c.id)
        return Fiche(c.id, nom, photo, c.color, c.group, c.time)
    }

    /** Reconstruit la liste voulue et la confie au travailleur. */
    private fun publier() {
        val a = appli ?: return
        val privees = Marques.privees.toSet()
        // Fiches capturées ici, puis confiées au travailleur.
        val fiches = Depot.inbox.filter { !it.readOnly }.take(MAX).map(::fiche)
        fil.execute { appliquer(a, fiches, privees) }
    }

    /** Applique le delta : retire les raccourcis dynamiques en trop, pousse
     les fiches nouvelles ou changées, puis retire celles devenues privées
     entre-temps. */
    private fun appliquer(a: Context, fiches: List<Fiche>, privees: Set<String>) {
        try {
            // Private shortcuts are removed first, so this happens even when there are no fiches.
            retirerPrivees(a, privees)
            // An empty list returns here, leaving the existing dynamic shortcuts in place.
            if (fiches.isEmpty()) return

            // Le nombre maximal de raccourcis dépend de l'appareil.
            val max = ShortcutManagerCompat.getMaxShortcutCountPerActivity(a).coerceAtMost(MAX).coerceAtLeast(1)
            val fichesVoulues = fiches.take(max)
            val voulu = fichesVoulues.map { it.id }.toHashSet()

            // Retrait des raccourcis dynamiques qui ne sont plus voulus.
            val existants = ShortcutManagerCompat.getDynamicShortcuts(a)
            val existantsIds = existants.map { it.id }
            val aRetirer = existantsIds.filter { it !in voulu }
            if (aRetirer.isNotEmpty()) {
                ShortcutManagerCompat.removeDynamicShortcuts(a, aRetirer)
                aRetirer.forEach { publies.remove(it) }
            }

            // Pousser ce qui est nouveau ou a changé.
            reactiver(a, fichesVoulues.map { it.id }.filterNot { Marques.estPrivee(it) })
            fichesVoulues.forEachIndexed { rang, fiche ->
                // Une conversation privée n'est jamais poussée.
                if (Marques.estPrivee(fiche.id)) return@forEachIndexed
                val signature = fiche.signature
                // A matching signature is not enough: the id must also still be among the dynamic
                // shortcuts, or the shortcut is pushed again.
                val connu = publies[fiche.id] == signature && fiche.id in existantsIds
                if (!connu) {
                    // rang counts every position in fichesVoulues, including skipped private ones,
                    // so ranks can have gaps.
                    ShortcutManagerCompat.pushDynamicShortcut(a, raccourci(a, fiche, rang, avatarRond(a, fiche.photo)))
                    publies[fiche.id] = signature
                }
            }
            // Une conversation devenue privée pendant la publication : re-balayer.
            val residus = fichesVoulues.map { it.id }.filter { Marques.estPrivee(it) }
            if (residus.isNotEmpty()) retirerPrivees(a, residus.toSet())
        } catch (e: Exception) {
            Log.w(ETIQUETTE, "publication : ${e.message}")
        }
    }

    /** Retire les raccourcis (dynamiques et épinglés) des conversations
     privées. */
    private fun retirerPrivees(a: Context, privees: Set<String>) {
        if (privees.isEmpty()) return
        try {
            ShortcutManagerCompat.getShortcuts(
                a, ShortcutManagerCompat.FLAG_MATCH_DYNAMIC or ShortcutManagerCompat.FLAG_MATCH_PINNED,
            )
                .map { it.id }.filter { it in privees }
                .takeIf { it.isNotEmpty() }?.let {
                    ShortcutManagerCompat.removeLongLivedShortcuts(a, it)
                    ShortcutManagerCompat.disableShortcuts(a, it, null)
                }
            // Every private id is forgotten, even if it was not found, so a conversation that
            // becomes public again is pushed anew.
            privees.forEach { publies.remove(it) }
        } catch (e: Exception) { Log.w(ETIQUETTE, "retrait des privées : ${e.message}") }
    }

    /** Réactive les raccourcis épinglés désactivés dont l'id est donné. */
    private fun reactiver(a: Context, ids: Collection<String>) {
        val inactifs = ShortcutManagerCompat.getShortcuts(a, ShortcutManagerCompat.FLAG_MATCH_PINNED)
            .filter { !it.isEnabled && it.id in ids }
        if (inactifs.isNotEmpty()) ShortcutManagerCompat.enableShortcuts(a, inactifs)
    }

    /** Publie le raccourci d'une conversation pour sa notification et renvoie
     son id ; null si la conversation est privée, en lecture seule, archivée,
     ou en cas d'échec. */
    fun pourNotification(ctx: Context, conv: Conv, image: Bitmap?): String? {
        if (Marques.estPrivee(conv.id) || conv.readOnly || Depot.estArchivee(conv)) return null
        val a = ctx.applicationContext
        return try {
            val fiche = fiche(conv)
            reactiver(a, listOf(conv.id))
            ShortcutManagerCompat.pushDynamicShortcut(
                a, raccourci(a, fiche, 0, image ?: avatarRond(a, fiche.photo)),
            )
            // Signature notée : la publication suivante ne repousse pas un
            // raccourci identique.
            publies[fiche.id] = fiche.signature
            // The shortcut id is the conversation id.
            conv.id
        } catch (e: Exception) { Log.w(ETIQUETTE, "raccourci de notification : ${e.message}"); null }
    }

    /** id -> signature des raccourcis publiés, pour ne republier que ce qui
     a changé. */
    private val publies = ConcurrentHashMap<String, String>()

    private fun raccourci(a: Context, f: Fiche, rang: Int, photo: Bitmap?): ShortcutInfoCompat {
        val icone = IconCompat.createWithBitmap(photo ?: initiales(f.nom, f.couleur, f.groupe))
        val intent = Intent(a, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .putExtra("conv", f.id)
        // The conversation id serves as the shortcut id, the LocusId and the Person key.
        val b = ShortcutInfoCompat.Builder(a, f.id)
            .setShortLabel(f.nom).setLongLabel(f.nom)
            .setIcon(icone).setIntent(intent)
            .setLongLived(true)
            .setCategories(setOf(CATEGORIE))
            .setLocusId(LocusIdCompat(f.id))
            // rang = position dans la liste publiée.
            .setRank(rang)
        // A Person is attached only to one-to-one conversations.
        if (!f.groupe) b.setPerson(Person.Builder().setName(f.nom).setKey(f.id).setIcon(icone).build())
        return b.build()
    }

    /** Initiales (1er caractère des 2 premiers mots), ou silhouette si elles
     sont vides ou ne sont que des chiffres, sur pastille couleur. */
    private fun initiales(nom: String, couleur: String, groupe: Boolean): Bitmap {
        val taille = 192
        val bmp = Bitmap.createBitmap(taille, taille, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // For example, "#1A2B3C" becomes 0xFF1A2B3C. Anything that is not exactly 6 hex digits
        // gets the fixed default colour.
        val base = couleur.removePrefix("#").takeIf { it.length == 6 }
            ?.toLongOrNull(16)?.let { (it or 0xFF000000L).toInt() } ?: 0xFF3B82F6.toInt()
        val peint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = base }
        canvas.drawCircle(taille / 2f, taille / 2f, taille / 2f, peint)

        // Groups always get the silhouette. For example, "ab cd" gives "AC", while "555 1234"
        // gives "51", which is all digits, so it falls back to the silhouette.
        val init = if (groupe) "" else nom.split(Regex("\\s+"))
            .mapNotNull { it.firstOrNull { c -> c.isLetterOrDigit() } }
            .take(2).joinToString("").uppercase()
            .takeIf { s -> s.any { !it.isDigit() } } ?: ""   // que des chiffres -> silhouette
        val texte = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = taille * 0.38f
            textAlign = Paint.Align.CENTER; isFakeBoldText = true
        }
        if (init.isNotEmpty()) {
            // The text baseline is shifted by half of (ascent + descent), which centres the glyphs
            // vertically.
            val y = taille / 2f - (texte.descent() + texte.ascent()) / 2f
            canvas.drawText(init, taille / 2f, y, texte)
        } else {
            // Silhouette vectorielle (24 unités), centrée dans la pastille.
            val data = if (groupe) {
                "M16,11c1.66,0 2.99,-1.34 2.99,-3S17.66,5 16,5c-1.66,0 -3,1.34 -3,3s1.34,3 3,3zM8,11c1.66,0 2.99,-1.34 2.99,-3S9.66,5 8,5C6.34,5 5,6.34 5,8s1.34,3 3,3zM8,13c-2.33,0 -7,1.17 -7,3.5L1,19h14v-2.5c0,-2.33 -4.67,-3.5 -7,-3.5zM16,13c-0.29,0 -0.62,0.02 -0.97,0.05 1.16,0.84 1.97,1.97 1.97,3.45L17,19h6v-2.5c0,-2.33 -4.67,-3.5 -7,-3.5z"
            } else {
                "M12,12c2.21,0 4,-1.79 4,-4s-1.79,-4 -4,-4 -4,1.79 -4,4 1.79,4 4,4zM12,14c-2.67,0 -8,1.34 -8,4v2h16v-2c0,-2.66 -5.33,-4 -8,-4z"
            }
            val path = PathParser.createPathFromPathData(data)
            canvas.save()
            canvas.translate(taille / 4f, taille / 4f)
            // The 24-unit path is scaled by 192/48 = 4, giving 96 px. The translation by 48 places
            // it in the middle half of the disc.
            canvas.scale(taille / 48f, taille / 48f)
            val ico = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
            canvas.drawPath(path, ico)
            canvas.restore()
        }
        return bmp
    }
}
