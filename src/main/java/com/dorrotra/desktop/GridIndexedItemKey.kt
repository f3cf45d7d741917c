/*
 * Turns a per-item key function into an index-based one over items.
 */
package com.dorrotra.desktop

private class GridIndexedItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    fun keyAt(index: Int): Any = key(items[index])

    override fun invoke(index: Int): Any = keyAt(index)
}
