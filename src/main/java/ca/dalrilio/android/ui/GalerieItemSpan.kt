package ca.dalrilio.android.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps a grid index to the span of the item at that index.
class GalerieItemSpan(private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val items: List<Any?>) : (LazyGridItemSpanScope, Any?) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Any?): GridItemSpan {
        // The index arrives untyped, so a non-Number throws ClassCastException. An index outside
        // items throws IndexOutOfBoundsException.
        return spanAt(scope, (index as Number).toInt())
    }

    fun spanAt(scope: LazyGridItemSpanScope, i: Int): GridItemSpan {
        return span(scope, items[i])
    }
}
