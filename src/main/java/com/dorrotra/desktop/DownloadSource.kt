/*
 * The total size and server validator saved so a download can resume.
 */
package com.dorrotra.desktop

internal data class DownloadSource(
    val total: Long = 0,
    val validator: String = "",
)
