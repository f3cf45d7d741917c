package com.dorrotra.desktop

// Default content type: null.
private object ItemKeyNull : (Any?) -> Any? {
    /**
     * Ignores the item, so all items share one null content type.
     */
    override fun invoke(it: Any?): Any? = null
}
