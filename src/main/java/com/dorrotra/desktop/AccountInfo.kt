package com.dorrotra.desktop

/** Account status, expiry and connection counts. */
data class AccountInfo(
    val status: String = "Active",
    val expiresAt: Long = 0,
    val activeConnections: Int = 0,
    val maxConnections: Int = 0,
)
