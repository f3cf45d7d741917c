package com.dorrotra.desktop

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

private class BrowsePosterItem(
    private val items: List<MediaEntry>,
    private val model: AppModel,
    private val kind: MediaKind,
    private val shown: List<MediaEntry>,
) : @Composable LazyGridItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val e = items[index]
        PosterCard(model, e) {
            // Tests the grid's kind, not e.kind, so every card here behaves alike: series open
            // their screen with Home as back target.
            if (kind == MediaKind.SERIES) model.screen = Screen.Series(e, Screen.Home)
            else model.play(e, shown)
        }
    }
}
