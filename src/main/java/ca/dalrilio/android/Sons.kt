package ca.dalrilio.android

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlin.math.pow

/**
 * Sons de l'app (envoi, réception, saisie, emoji) joués via un SoundPool,
 * et le bouton « Tester » des Réglages.
 */
object Sons {
    /** envoye/recu, ecrit (saisie), emoji. */
    enum class Son { ENVOYE, RECU, ECRIT, EMOJI }

    // (id, libellé) des jeux de sons disponibles.
    val JEUX = listOf(
        "bulle" to "Bulle",
        "bois"  to "Bois",
        "verre" to "Verre",
        "aucun" to "Aucun son",
    )

    /** Crans du curseur de volume, en pour-cent. */
    val CRANS_VOLUME = listOf(0, 25, 50, 75, 100, 125, 150, 175, 200)

    /** Volume courant des sons, en pour-cent. */
    var volume by mutableIntStateOf(100)
        private set

    /** Index du cran le plus proche d'un volume en pour-cent. */
    fun cran(v: Int): Int = CRANS_VOLUME.indices.minByOrNull { abs(CRANS_VOLUME[it] - v) } ?: 4

    // Volume maxi des sons.
    private const val VOLUME = 0.5f

    /** Gain perceptuel d'un volume en pour-cent sous le plafond d'app (courbe quadratique). */
    fun gain(v: Int): Float {
        val r = v.coerceIn(0, 200) / 100f
        // Quadratic: 50% gives 0.5 × 0.25 = 0.125, 100% gives 0.5, 200% gives 2.0 before per-file
        // attenuation.
        return VOLUME * r * r
    }

    private var prefs: SharedPreferences? = null
    private var pool: SoundPool? = null
    private val charges = mutableMapOf<Int, Int>()  // ressource → soundId du pool
    private var audio: AudioManager? = null

    // Anti-bruit de saisie, par conversation.
    private val ECART_ECRIT_MS = 3000L
    private val dernierEcrit = mutableMapOf<String, Long>()

    // Anti-rafale global du son reçu.
    private val ECART_RECU_MS = 400L
    private var dernierRecu = 0L

    fun choisirVolume(v: Int) {
        if (v == volume) return
        volume = v
        // Persisted as given; init rounds it to a notch on next load.
        prefs?.edit()?.putInt("volume_sons", v)?.apply()
    }

    /** Volume de lecture d'une ressource : gain du curseur compensé de l'écart propre au fichier, plafonné à 1. */
    private fun volumePool(r: Int, v: Int): Float {
        val comp = GAIN_RAW[r]
        val compensationDb = -(comp ?: 0f)
        // The dB value is negated, so this factor is below 1, e.g. emoji 27.1 dB gives 10^(-1.355)
        // ≈ 0.044; files absent from GAIN_RAW keep factor 1.
        val boostLineaire = 10.0.pow(compensationDb / 20.0).toFloat()
        // The cap matters only at high volume: ecrit at 200% is 2.0 × 0.587 ≈ 1.17, clamped to 1.
        return (gain(v) * boostLineaire).coerceAtMost(1f)
    }

    /** Charge tous les assets dans le SoundPool (une seule fois). */
    fun init(ctx: Context) {
        // Only the first call loads; later calls return at once, whatever context they pass.
        if (pool != null) return
        val contexte = ctx.applicationContext
        val p = contexte.getSharedPreferences("sons", Context.MODE_PRIVATE)
        // Ramène le volume enregistré au cran le plus proche.
        volume = CRANS_VOLUME[cran(p.getInt("volume_sons", 100))]
        prefs = p
        audio = contexte.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // At most three sounds overlap.
        val soundPool = SoundPool.Builder().setMaxStreams(3)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build())
            .build()
        for (id in listOf(R.raw.envoye_bulle, R.raw.recu_bulle,
                          R.raw.envoye_bois,  R.raw.recu_bois,
                          R.raw.envoye_verre, R.raw.recu_verre,
                          R.raw.ecrit, R.raw.emoji)) {
            // SoundPool loads asynchronously; playing a sound before it finishes loading may be
            // silent.
            charges[id] = soundPool.load(contexte, id, 1)
        }
        pool = soundPool
    }

    private fun fichier(jeu: String, son: Son): Int? {
        // "aucun" is checked first so it also silences the shared typing and emoji sounds; unknown
        // sets fall back to bulle.
        if (jeu == "aucun") return null
        if (son == Son.ECRIT) return R.raw.ecrit
        if (son == Son.EMOJI) return R.raw.emoji
        return when (jeu) {
            "bois"  -> if (son == Son.ENVOYE) R.raw.envoye_bois else R.raw.recu_bois
            "verre" -> if (son == Son.ENVOYE) R.raw.envoye_verre else R.raw.recu_verre
            else -> if (son == Son.ENVOYE) R.raw.envoye_bulle else R.raw.recu_bulle
        }
    }

    /** Joue un son, seulement si le volume est non nul et la sonnerie en mode normal. */
    fun jouer(jeu: String, son: Son) {
        val r = fichier(jeu, son) ?: return
        // Without an AudioManager (before init or unavailable) ringerMode is null, not normal, so
        // nothing plays.
        if (volume <= 0 || audio?.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        val id = charges[r] ?: return
        val vol = volumePool(r, volume)
        pool?.play(id, vol, vol, 1, 0, 1f)   // volume égal G/D
    }

    /**
     * Les sons ne sont joués que pour la conversation affichée (fenêtre visible + id ouvert),
     * si le jeu de conversation n'est pas « aucun » et le volume non nul.
     */
    private fun ici(conv: String) =
        Depot.visible && Depot.ouverte == conv && Marques.sonsConversation != "aucun" && volume > 0

    /** Son d'envoi d'un message (emoji ou non). */
    fun envoi(conv: String, emoji: Boolean) {
        if (ici(conv)) jouer(Marques.sonsConversation, if (emoji) Son.EMOJI else Son.ENVOYE)
    }

    /** Son de réception : ignoré pour les messages de plus de 2 min et en rafale. */
    fun recu(conv: String, temps: Long) {
        // Age uses wall-clock time against the message time; the burst gap uses elapsedRealtime so
        // clock changes do not affect it. A skipped sound does not reset dernierRecu.
        if (ici(conv) && temps >= System.currentTimeMillis() - 2L * 60_000) {
            val maintenant = SystemClock.elapsedRealtime()
            if (maintenant - dernierRecu >= ECART_RECU_MS) {
                dernierRecu = maintenant
                jouer(Marques.sonsConversation, Son.RECU)
            }
        }
    }

    /** L'interlocuteur écrit — son sauf dans les 3 s suivant notre propre frappe. */
    fun ecrit(conv: String) {
        val maintenant = SystemClock.elapsedRealtime()
        val dernier = dernierEcrit[conv]
        // Only our own typing (ecritParti) silences this; repeated incoming typing events are not
        // throttled.
        if (dernier != null && maintenant - dernier < ECART_ECRIT_MS) return
        if (ici(conv)) jouer(Marques.sonsConversation, Son.ECRIT)
    }

    /**
     * Notre frappe part : réarme l'anti-bruit de l'écrit entrant pour la même conversation
     * et purge les entrées expirées.
     */
    fun ecritParti(conv: String) {
        val maintenant = SystemClock.elapsedRealtime()
        // Purging keeps the map to conversations typed in within the last 3 s.
        dernierEcrit.entries.removeAll { maintenant - it.value >= ECART_ECRIT_MS }
        dernierEcrit[conv] = maintenant
    }

    /** Aperçu d'un jeu de sons : envoye puis recu, 500 ms après. */
    fun apercu(jeu: String) {
        if (jeu == "aucun") return
        jouer(jeu, Son.ENVOYE)
        // The second sound rechecks volume and ringer mode when it fires.
        Handler(Looper.getMainLooper()).postDelayed({ jouer(jeu, Son.RECU) }, 500)
    }

    // Atténuation propre à chaque fichier, en dB.
    private val GAIN_RAW = mapOf(
        R.raw.ecrit to 4.62f, R.raw.emoji to 27.1f,
        R.raw.envoye_bois to 20.96f, R.raw.recu_bois to 17.15f,
        R.raw.envoye_bulle to 17.18f, R.raw.recu_bulle to 19.25f,
        R.raw.envoye_verre to 19.65f, R.raw.recu_verre to 20.25f,
    )
}
