/*
 * Click handler that resumes one download by id through Downloads.
 */
package com.dorrotra.desktop

internal class ResumeDownloadAction(
    private val item: SavedDownload,
) : () -> Unit {
    override fun invoke() {
        Downloads.resume(item.id)
    }
}
