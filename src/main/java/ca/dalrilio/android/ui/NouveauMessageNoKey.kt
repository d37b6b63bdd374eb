package ca.dalrilio.android.ui

/** Type de contenu par défaut des items : aucun. */
object NouveauMessageNoKey : (Any?) -> Nothing? {
    /**
     * This returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?) = null
}
