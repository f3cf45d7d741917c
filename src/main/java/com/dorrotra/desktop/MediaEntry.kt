/*
 * Holds one playable media item: stream address, kind and optional catalog details.
 */
package com.dorrotra.desktop

/**
 * Unset text defaults to empty, season and episode numbers to null.
 */
data class MediaEntry(
    val id: String,
    val title: String,
    val streamUrl: String,
    val kind: MediaKind,
    val categoryId: String = "",
    val category: String = "",
    val imageUrl: String = "",
    val plot: String = "",
    val rating: String = "",
    val container: String = "",
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val seriesId: String = "",
    val seriesTitle: String = "",
    val added: Long = 0L,
)
