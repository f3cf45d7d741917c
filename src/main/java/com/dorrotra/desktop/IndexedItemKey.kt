/*
 * Maps an index to a key by applying key to that item in items.
 */
package com.dorrotra.desktop

private class IndexedItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    fun keyAt(index: Int): Any = key(items[index])

    override fun invoke(index: Int): Any = keyAt(index)
}
