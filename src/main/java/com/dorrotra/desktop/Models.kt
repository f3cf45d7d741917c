/*
 * Maps an account's raw status and expiry text to a user-facing warning, or null, and holds app
 * version and link constants.
 */
package com.dorrotra.desktop

fun subscriptionProblem(statusRaw: String, expDateRaw: String, nowSeconds: Long = System.currentTimeMillis() / 1000): String? {
    val status = statusRaw.trim()
    // Blank or non-numeric expiry becomes 0, meaning no known expiry.
    val expiresAt = expDateRaw.trim().toLongOrNull() ?: 0L
    // With now 200, expiry 100 or 200 counts as expired; 0 never does.
    val expired = status.equals("Expired", ignoreCase = true) || expiresAt in 1..nowSeconds
    return when {
        expired -> {
            // Seconds times 1000 gives Date milliseconds; unknown expiry omits the date.
            val date = if (expiresAt > 0) " on ${java.text.SimpleDateFormat("d MMM yyyy", java.util.Locale.ENGLISH).format(java.util.Date(expiresAt * 1000))}" else ""
            "Your IPTV subscription has expired$date. Please renew it with your IPTV provider."
        }
        status.equals("Banned", ignoreCase = true) || status.equals("Disabled", ignoreCase = true) ->
            "This IPTV account has been disabled by your provider. Please contact your IPTV provider."
        else -> null
    }
}

const val APP_VERSION_NAME = "1.0.12"
const val APP_VERSION_CODE = 1012
const val CONTROL_BASE_URL = "https://license.vendor.example/wp-json/stream-api/v1/"
const val PURCHASE_URL = "https://player.vendor.example/#pricing"
const val SUPPORT_WHATSAPP = "https://wa.me/15550100000"
