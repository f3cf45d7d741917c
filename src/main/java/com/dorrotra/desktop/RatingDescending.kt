package com.dorrotra.desktop

import kotlin.comparisons.compareValues

private class RatingDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Highest rating first, since b is compared to a; unparseable ratings count as 0.0, so
        // "7.5" precedes "N/A". Entries must be MediaEntry.
        return compareValues(
            ((b as MediaEntry).rating.toDoubleOrNull() ?: 0.0),
            ((a as MediaEntry).rating.toDoubleOrNull()
                ?: 0.0)
        )
    }
}
