/*
 * Holds the keys of collapsed groups in a Compose state, loads them from preferences on the first
 * replie or basculer call, and writes the whole set back after each toggle.
 */
package ca.dalrilio.android.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import ca.dalrilio.android.Service

/** État replié des groupes, chargé une seule fois puis persisté dans les préférences "affichage"
 *  sous la clé "groupes_replies". */
object GroupesReplies {
    private val repliesState: MutableState<Set<String>> = mutableStateOf(emptySet())
    var replies: Set<String>
        get() = repliesState.value
        private set(value) { repliesState.value = value }
    private var charge = false

    private fun charger(ctx: Context) {
        // The flag is set before reading, so later calls keep the in-memory set and never reread
        // preferences.
        if (charge) return
        charge = true
        replies = ctx.getSharedPreferences("affichage", Context.MODE_PRIVATE)
            .getStringSet("groupes_replies", emptySet())?.toSet() ?: emptySet()
    }

    fun replie(ctx: Context, s: Service): Boolean {
        charger(ctx)
        return s.cle in replies
    }

    fun basculer(ctx: Context, s: Service) {
        charger(ctx)
        // Removes the key if present, adds it otherwise, assigning a new set so the state change
        // is observed.
        replies = if (s.cle in replies) replies - s.cle else replies + s.cle
        ctx.getSharedPreferences("affichage", Context.MODE_PRIVATE).edit()
            .putStringSet("groupes_replies", replies.toSet()).apply()
    }
}
