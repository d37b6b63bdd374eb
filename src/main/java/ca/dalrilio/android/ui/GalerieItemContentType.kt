package ca.dalrilio.android.ui

// Maps a grid index to the content type of the item at that index.
class GalerieItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        // A non-Number index throws ClassCastException, and toInt truncates a fractional index.
        return invoke((index as Number).toInt())
    }

    operator fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
