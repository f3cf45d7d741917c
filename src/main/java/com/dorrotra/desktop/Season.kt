/*
 * Pairs a season number with its ordered list of episode entries.
 */
package com.dorrotra.desktop

data class Season(val number: Int, val episodes: List<MediaEntry>)
