package com.dorrotra.desktop

import kotlin.comparisons.compareValues

private class RatingDescending : Comparator<MediaEntry> {
    override fun compare(a: MediaEntry, b: MediaEntry): Int {
        // Highest rating first, since b is compared to a; unparseable ratings count as 0.0, so
        // "7.5" precedes "N/A".
        return compareValues(b.rating.toDoubleOrNull() ?: 0.0, a.rating.toDoubleOrNull() ?: 0.0)
    }
}
