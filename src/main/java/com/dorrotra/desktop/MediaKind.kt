/*
 * Lists the four media kinds, each carrying a display label.
 */
package com.dorrotra.desktop

enum class MediaKind(val label: String) { LIVE("Live TV"), MOVIE("Movies"), SERIES("Series"), RADIO("Radio") }
