/*
 * Orders entries by numeric rating, highest first; unparsable ratings count as zero.
 */
package com.dorrotra.desktop

class PopularRatingComparator : Comparator<MediaEntry> {
    override fun compare(a: MediaEntry, b: MediaEntry): Int =
        (b.rating.toDoubleOrNull() ?: 0.0).compareTo(a.rating.toDoubleOrNull() ?: 0.0)
}
