package ca.dalrilio.android.ui

// Maps a grid index to the key of the item at that index.
class GalerieItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        // The index arrives untyped, so anything but a Number throws ClassCastException.
        return invoke((index as Number).toInt())
    }

    operator fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
