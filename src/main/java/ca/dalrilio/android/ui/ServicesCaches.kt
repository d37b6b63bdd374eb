package ca.dalrilio.android.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import ca.dalrilio.android.Marques
import ca.dalrilio.android.Service

/**
 * Ordre des services (celui de [Marques], partagé entre appareils) et services cachés de la
 * boîte de réception, propres à cet appareil.
 */
object ServicesCaches {
    private var prefs: SharedPreferences? = null
    private val caches = mutableStateListOf<String>()

    val ordre: List<String> get() = Marques.ordreServices

    fun charger(ctx: Context) {
        if (prefs != null) return
        val p = ctx.applicationContext.getSharedPreferences("services_caches", Context.MODE_PRIVATE)
        prefs = p
        caches.clear()
        caches.addAll(p.getStringSet("caches", emptySet()).orEmpty())
    }

    /** Vrai si les conversations de ce service sont cachées de la vue « Tout ». */
    fun cache(s: Service) = s.cle in caches

    fun choisir(s: Service, cache: Boolean) {
        caches.remove(s.cle)
        if (cache) caches.add(s.cle)
        prefs?.edit()?.putStringSet("caches", caches.toSet())?.apply()
    }
}
