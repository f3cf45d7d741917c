/*
 * Gives null for every entry, whatever the entry holds.
 */
package com.dorrotra.desktop

private object BrowseNullKey : Function1<MediaEntry, Nothing?> {
    override fun invoke(entry: MediaEntry): Nothing? = null
}
