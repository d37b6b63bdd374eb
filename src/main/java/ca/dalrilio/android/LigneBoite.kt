package ca.dalrilio.android

/** Une ligne de la boîte : une conversation, ou une rangée
 *  regroupant plusieurs conversations. */
sealed interface LigneBoite {
    /**
     * Being sealed lets a when over LigneBoite cover both kinds without else.
     */
    data class Conversation(val conv: Conv) : LigneBoite
    data class Rangee(val groupe: GroupeAuto, val membres: List<Conv>) : LigneBoite
}
