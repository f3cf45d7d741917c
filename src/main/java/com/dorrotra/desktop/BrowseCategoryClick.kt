/*
 * Binds one category name to a click handler, so a category row can trigger a pick without
 * building its own lambda.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Click on category 'c'. */
internal class BrowseCategoryClick(
    private val c: String,
    private val scope: CoroutineScope,
    private val categoryState: MutableState<String>,
    private val gridState: LazyGridState,
) : () -> Unit {
    override fun invoke() {
        // All four captured values go to pickBrowseCategory unchanged.
        pickBrowseCategory(scope, categoryState, gridState, c)
    }
}
