/*
 * Displays up to ConvVoiture.limite(carContext, 1, 6) faces as a circular-image grid. A tap on a
 * face pushes an EcranConversation for that face's id. The title matches the home-screen button:
 * "Head" when Marques.head is non-empty, otherwise "Favoris".
 */
package ca.dalrilio.android

import androidx.car.app.CarContext
import androidx.car.app.model.Action
import androidx.car.app.model.GridTemplate
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.Template

/** Grille des visages : un toucher ouvre la conversation correspondante. */
class EcranVisages(ctx: CarContext) : EcranVivant(ctx) {
    override fun onGetTemplate(): Template {
        val total = ConvVoiture.limite(carContext, 1, 6)
        val liste = ItemList.Builder().setNoItemsMessage(t("Aucune conversation"))
        for (c in ConvVoiture.visages().take(total)) {
            // The lambda captures this iteration's c, so each tile opens its own conversation.
            liste.addItem(ConvVoiture.visage(carContext, c) {
                screenManager.push(EcranConversation(carContext, c.id))
            })
        }
        return GridTemplate.Builder()
            .setHeader(
                Header.Builder()
                    .setStartHeaderAction(Action.BACK)
                    .setTitle(if (Marques.head.isNotEmpty()) "Head" else t("Favoris"))
                    .build()
            )
            .setItemImageShape(GridTemplate.ITEM_IMAGE_SHAPE_CIRCLE)
            .setSingleList(liste.build())
            .build()
    }
}
