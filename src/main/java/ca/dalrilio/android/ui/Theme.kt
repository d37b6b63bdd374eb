package ca.dalrilio.android.ui

/**
 * The id is the lookup key for depuis. Changing one makes that theme fall back to SOMBRE.
 */
enum class Theme(val id: String) {
    SOMBRE("sombre"),
    VERRE("verre"),
    EGA("ega"),
    LIVE("live"),
    SIRENE("sirene");
    companion object {
        // Thème inconnu ou absent : SOMBRE.
        fun depuis(id: String?): Theme = entries.firstOrNull { it.id == id } ?: SOMBRE
    }
}
