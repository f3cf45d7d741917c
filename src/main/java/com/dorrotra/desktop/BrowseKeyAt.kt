/*
 * Turns a per-entry key function into one that takes an index into items.
 */
package com.dorrotra.desktop

private class BrowseKeyAt(
    private val key: Function1<MediaEntry, Any?>,
    private val items: List<MediaEntry>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
