/*
 * Adapts a per-item content-type function to index-based lookup by reading the item at that index
 * from items.
 */
package com.dorrotra.desktop

// Content type computed for each item.
private class GridIndexedItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    fun contentTypeAt(index: Int): Any? = contentType(items[index])

    override fun invoke(index: Int): Any? = contentTypeAt(index)
}
