/*
 * Builds the Android Auto home list: one section holds the most recently received conversation, a
 * second section holds other recent conversations, and the header can open EcranVisages.
 * ConvVoiture.limite sets the overall row budget, and the latest message takes one of those rows.
 * EcranVivant redraws this screen when observed state changes, so the loading state is temporary.
 */
package ca.dalrilio.android

import androidx.car.app.CarContext
import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.SectionedItemList
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat

/** Accueil Android Auto : le dernier message reçu en tête, puis les
 *  conversations récentes. L'en-tête donne accès aux Visages, intitulé
 *  « Head » si des têtes sont marquées, « Favoris » sinon. */
class EcranAccueil(ctx: CarContext) : EcranVivant(ctx) {
    override fun onGetTemplate(): Template {
        // For example, with a total of 6 and a latest message, 5 recent rows remain. With a total
        // of 0, coerceAtLeast keeps take from receiving −1.
        val total = ConvVoiture.limite(carContext, 0, 6)
        val dernier = ConvVoiture.dernierRecu()
        // Filtering by id stops the latest conversation from appearing in both sections.
        val recentes = ConvVoiture.recentes().filterNot { it.id == dernier?.id }
            .take((total - (if (dernier != null) 1 else 0)).coerceAtLeast(0))
        val header = Header.Builder()
            .setStartHeaderAction(Action.APP_ICON)
            .setTitle("Dalrilio")
            .also {
                if (ConvVoiture.visages().isNotEmpty()) {
                    val label = if (Marques.head.isNotEmpty()) "Head" else t("Favoris")
                    it.addEndHeaderAction(
                        Action.Builder().setTitle(label)
                            .setIcon(CarIcon.Builder(
                                IconCompat.createWithResource(carContext, R.drawable.ic_visages)
                            ).build())
                            .setOnClickListener {
                                screenManager.push(EcranVisages(carContext))
                            }.build()
                    )
                }
            }
            .build()
        val tpl = ListTemplate.Builder().setHeader(header)
        // Loading shows until Depot has started, or while every source is still empty.
        if (!Depot.demarre || (dernier == null && recentes.isEmpty() && Depot.convs.isEmpty())) {
            return tpl.setLoading(true).build()
        }
        if (dernier != null) {
            tpl.addSectionedList(
                SectionedItemList.create(
                    ItemList.Builder().addItem(ConvVoiture.item(carContext, dernier)).build(),
                    t("Dernier message")
                )
            )
        }
        if (recentes.isNotEmpty()) {
            val liste = ItemList.Builder()
            recentes.forEach { liste.addItem(ConvVoiture.item(carContext, it)) }
            tpl.addSectionedList(SectionedItemList.create(liste.build(), t("Récentes")))
        }
        // This branch is reached when Depot.convs is non-empty but both sections are empty, so it
        // shows the no-items message instead of loading.
        if (dernier == null && recentes.isEmpty()) {
            tpl.setSingleList(ItemList.Builder().setNoItemsMessage(t("Aucune conversation")).build())
        }
        return tpl.build()
    }
}
