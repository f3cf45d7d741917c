/*
 * Lets a coroutine jump the held grid state back to its first item.
 */
package com.dorrotra.desktop

import androidx.compose.foundation.lazy.grid.LazyGridState

internal class ScrollGridToTop(
    private val gridState: LazyGridState,
) {
    suspend fun scroll() {
        gridState.scrollToItem(0)
    }
}
