/*
 * Click handler that pauses one download by id through Downloads.
 */
package com.dorrotra.desktop

internal class PauseDownloadAction(
    private val item: SavedDownload,
) : () -> Unit {
    override fun invoke() {
        Downloads.pause(item.id)
    }
}
