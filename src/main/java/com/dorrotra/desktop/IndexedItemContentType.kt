/*
 * Maps an index to a content type by applying contentType to the item at that index.
 */
package com.dorrotra.desktop

private class IndexedItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    fun contentTypeAt(index: Int): Any? = contentType(items[index])

    override fun invoke(index: Int): Any? = contentTypeAt(index)
}
