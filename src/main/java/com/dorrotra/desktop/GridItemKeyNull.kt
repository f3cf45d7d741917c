package com.dorrotra.desktop

// Default content type: null.
private object GridItemKeyNull : (Any?) -> Any? {
    /**
     * Ignores the item, so every grid item shares the null content type.
     */
    override fun invoke(it: Any?): Any? = null
}
