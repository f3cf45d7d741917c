/*
 * Click handler that sets one saved download as the deletion target in shared Compose state.
 */
package com.dorrotra.desktop

import androidx.compose.runtime.MutableState

internal class DeleteDownloadAction(
    private val item: SavedDownload,
    private val deleteTarget: MutableState<SavedDownload?>,
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = item
    }
}
