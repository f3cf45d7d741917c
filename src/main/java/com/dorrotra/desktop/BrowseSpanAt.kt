/*
 * Adapts a span rule written for entries into one that takes a grid position, fetching the entry
 * at that index from items and passing the span scope through unchanged.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class BrowseSpanAt(private val span: Function2<LazyGridItemSpanScope, MediaEntry, GridItemSpan>, private val items: List<MediaEntry>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span.invoke(scope, items[index])
}
