package com.dorrotra.desktop

// Type de contenu par défaut : null.
private object GridItemKeyNull : (Any?) -> Any? {
    /**
     * Ignores the item, so every grid item shares the null content type.
     */
    override fun invoke(it: Any?): Any? = null
}
