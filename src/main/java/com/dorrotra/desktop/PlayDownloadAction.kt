/*
 * Click handler that asks the app model to play one saved download.
 */
package com.dorrotra.desktop

internal class PlayDownloadAction(
    private val model: AppModel,
    private val item: SavedDownload,
) : () -> Unit {
    override fun invoke() {
        model.playDownload(item)
    }
}
