package com.dorrotra.desktop

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class BrowsePosterItem(
    private val items: List<MediaEntry>,
    private val model: AppModel,
    private val kind: MediaKind,
    private val shown: List<MediaEntry>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val e = items[index]
        // Tests the grid's kind, not e.kind, so every card here behaves alike: series open their
        // screen with this grid as back target.
        PosterCard(model, e, SeriesOrPlayClick(kind, model, e, shown))
    }
}
