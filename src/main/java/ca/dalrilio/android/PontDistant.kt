package ca.dalrilio.android

import org.json.JSONObject

/**
 * Pont relaye par le serveur : les commandes et les evenements passent par
 * la [ConnexionServeur], sous le nom du pont.
 */
class PontDistant(
    override val nom: String,
    private val cx: ConnexionServeur,
    surNouvelle: (JSONObject) -> Unit,
) : Pont {
    @Volatile private var arrete = false

    init {
        // The subscription starts at construction, so events can arrive before the caller holds
        // this object.
        cx.abonner(nom, surNouvelle)
    }

    override fun envoyer(commande: JSONObject) {
        if (!arrete) cx.envoyer(nom, commande)
    }

    override fun vivant() = !arrete && !cx.ferme

    override fun arreter() {
        // Later calls do nothing, so the unsubscribe happens only once.
        if (arrete) return
        arrete = true
        cx.desabonner(nom)
    }
}
