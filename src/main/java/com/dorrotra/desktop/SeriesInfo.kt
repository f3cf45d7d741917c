package com.dorrotra.desktop

/** A series' details: plot, cover and seasons. */
data class SeriesInfo(
    val series: MediaEntry,
    val plot: String,
    val cover: String,
    val seasons: List<Season>,
)
