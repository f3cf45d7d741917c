/*
 * Renders the grid cell at an index by fetching that entry from items and handing ChannelCard a
 * PlayEntryClick built from model, entry and shown.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class BrowseChannelItem(
    private val items: List<MediaEntry>,
    private val model: AppModel,
    private val shown: List<MediaEntry>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val e = items[index]
        ChannelCard(model, e, PlayEntryClick(model, e, shown))
    }
}
