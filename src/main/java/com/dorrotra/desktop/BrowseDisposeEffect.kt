/*
 * Snapshots a browse screen's state when its disposable effect ends and stores it in the model's
 * browseMemory, keyed by media kind. The states are read only at dispose time, so the saved values
 * are whatever they hold at that moment.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class BrowseDisposeEffect(
    private val model: AppModel,
    private val kind: MediaKind,
    private val gridState: LazyGridState,
    private val catState: LazyListState,
    private val categoryState: MutableState<String>,
    private val queryState: MutableState<String>,
    private val catQueryState: MutableState<String>,
) : DisposableEffectResult {
    /**
     * Each dispose replaces any earlier entry for the same kind, so only the latest close is kept.
     */
    override fun dispose() {
        // On close, saves the category, both searches and the scroll positions
        // (grid and category list) for this kind.
        model.browseMemory[kind] = BrowseMemory(
            category = readBrowseCategory(categoryState), query = readBrowseQuery(queryState),
            catQuery = readBrowseCatQuery(catQueryState),
            index = gridState.firstVisibleItemIndex, offset = gridState.firstVisibleItemScrollOffset,
            catIndex = catState.firstVisibleItemIndex, catOffset = catState.firstVisibleItemScrollOffset,
        )
    }
}
