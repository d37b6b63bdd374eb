package ca.dalrilio.android.ui

// Default item key: no key for any item.
object GalerieItemKeyNull : (Any?) -> Void? {
    /**
     * The return type Void? makes null the only value it can return.
     */
    override fun invoke(item: Any?): Void? {
        return null
    }
}
