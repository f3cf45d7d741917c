/*
 * Renders one lazy-list category row, marking it selected when it equals the current category and
 * giving it a click handler.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class CategoryItemContent(
    private val items: List<String>,
    private val categoryState: MutableState<String>,
    private val scope: CoroutineScope,
    private val gridState: LazyGridState,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val c = items[index]
        val sel = readBrowseCategory(categoryState) == c
        // The handler is remembered and keyed on all four inputs, so it is rebuilt only when one
        // of them changes.
        CategoryRow(
            c,
            sel,
            null,
            remember(categoryState, scope, gridState, c) { BrowseCategoryClick(c, scope, categoryState, gridState) },
        )
    }
}
