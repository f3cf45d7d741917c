package com.dorrotra.desktop

/**
 * Remembers where browsing left off.
 */
data class BrowseMemory(
    val category: String = "__all",
    val query: String = "",
    val catQuery: String = "",
    val index: Int = 0,
    val offset: Int = 0,
    val catIndex: Int = 0,
    val catOffset: Int = 0,
)
