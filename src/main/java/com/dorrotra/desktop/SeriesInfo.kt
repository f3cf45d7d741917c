package com.dorrotra.desktop

/** Detalhes de uma série: sinopse, capa e temporadas. */
data class SeriesInfo(
    val series: MediaEntry,
    val plot: String,
    val cover: String,
    val seasons: List<Season>,
)
