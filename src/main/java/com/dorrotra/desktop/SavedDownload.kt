package com.dorrotra.desktop

/**
 * New records start QUEUED with zero bytes; created defaults to construction time in epoch
 * milliseconds.
 */
data class SavedDownload(
    val id: String,
    val profileKey: String,
    val profileName: String,
    val entry: MediaEntry,
    val key: String,
    val state: DownloadState = DownloadState.QUEUED,
    val bytes: Long = 0L,
    val total: Long = 0L,
    val validator: String = "",
    val message: String = "",
    val created: Long = System.currentTimeMillis(),
    val completed: Long = 0L,
) {
    /** Share of the total saved so far, 0 while the total is unknown. */
    val progress: Double get() = if (total > 0) bytes.toDouble() / total else 0.0
}
