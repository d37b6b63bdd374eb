package ca.dalrilio.android

/** Une ligne de l'écran des groupes : une conversation simple, ou un parent
 *  d'espaces. */
sealed interface LigneGroupes {
    /**
     * Each kind takes its time from the conversation or from the parent.
     */
    val temps: Long
    data class Espace(val c: Conv) : LigneGroupes { override val temps get() = c.time }
    data class Parent(val e: EspaceParent) : LigneGroupes { override val temps get() = e.temps }
}
