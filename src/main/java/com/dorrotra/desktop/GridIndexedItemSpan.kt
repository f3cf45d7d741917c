/*
 * Adapts a per-item span function to the index-based form a lazy grid span callback takes, and
 * passes the span scope through unchanged.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Span computed for each item.
private class GridIndexedItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(itemScope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(itemScope, items[index])
}
