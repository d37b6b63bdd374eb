/*
 * Shows a single conversation, looked up by id, as one item under a back-action header. Building
 * the screen calls Depot.prechargerFil(id). Until Depot.conv returns the conversation, the screen
 * shows loading, and EcranVivant redraws it once state changes.
 */
package ca.dalrilio.android

import androidx.car.app.CarContext
import androidx.car.app.model.Action
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Template

class EcranConversation(
    ctx: CarContext, private val id: String,
) : EcranVivant(ctx) {
    init {
        Depot.prechargerFil(id)
    }

    override fun onGetTemplate(): Template {
        val c = Depot.conv(id)
        // Both a missing name and an empty one fall back to "Dalrilio".
        val titre = c?.let { nomAffiche(it)?.ifEmpty { "Dalrilio" } } ?: "Dalrilio"
        val header = Header.Builder()
            .setStartHeaderAction(Action.BACK)
            .setTitle(titre)
            .build()
        val tpl = ListTemplate.Builder().setHeader(header)
        // When the conversation is null, only the title falls back to "Dalrilio" and the list
        // stays in loading.
        if (c == null) return tpl.setLoading(true).build()
        return tpl.setSingleList(ItemList.Builder().addItem(ConvVoiture.item(carContext, c)).build()).build()
    }
}
