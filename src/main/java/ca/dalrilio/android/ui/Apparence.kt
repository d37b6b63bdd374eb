package ca.dalrilio.android.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Apparence globale, choisie dans les réglages et gardée entre les sessions. */
object Apparence {

  /** Thème courant — mutable, le contenu se recompose quand il change. */
  var theme by mutableStateOf(Theme.SOMBRE)
    private set

  /** Teinte du thème Verre — mutable. */
  var teinte by mutableStateOf(TEINTES[0])
    private set

  /** Palette active selon le thème et la teinte. */
  val palette: Palette
    get() =
        when (theme) {
          Theme.SOMBRE -> SOMBRE
          Theme.EGA -> EGA
          Theme.LIVE -> LIVE
          Theme.SIRENE -> SIRENE
          // getValue throws if the teinte id has no entry in VERRES, meaning a teinte outside
          // TEINTES.
          Theme.VERRE -> VERRES.getValue(teinte.id)
        }

  fun choisirTheme(t: Theme) {
    theme = t
    // Until charger has run, prefs is null: the theme changes for this session only and is not
    // saved.
    prefs?.edit()?.putString("theme", t.id)?.apply()
  }

  fun choisirTeinte(t: Teinte) {
    teinte = t
    prefs?.edit()?.putString("teinte", t.id)?.apply()
  }

  /**
   * Call this before choisirTheme or choisirTeinte, or those choices are not saved. A missing or
   * unknown stored teinte falls back to TEINTES[0].
   */
  fun charger(ctx: Context) {
    val p = ctx.applicationContext.getSharedPreferences("reglages", Context.MODE_PRIVATE)
    prefs = p
    theme = Theme.depuis(p.getString("theme", null))
    teinte = TEINTES.firstOrNull { it.id == p.getString("teinte", null) } ?: TEINTES[0]
  }

  private var prefs: SharedPreferences? = null

  /** Le thème sombre, choisi par défaut. */
  private val SOMBRE: Palette = sombre()

  /** Palette du thème EGA. */
  private val EGA: Palette = egaPalette()

  /** Palette du thème Live. */
  private val LIVE: Palette = livePalette()

  /** Palette du thème Sirène. */
  private val SIRENE: Palette = sirenePalette()

  /**
   * Une palette par teinte du thème Verre, calculée une fois. Les thèmes sans teinte (Sombre, EGA,
   * Live, Sirène) utilisent leur `Palette` fixe via [palette]. Le choix de teinte ne s'applique
   * qu'à Verre.
   */
  private val VERRES: Map<String, Palette> = TEINTES.associateBy({ it.id }, { verre(it) })
}
