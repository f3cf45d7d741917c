package com.dorrotra.desktop

import org.json.JSONObject

// Per-licence WhatsApp support contact. Default = fds.
data class SupportContact(
    val type: String = "fds",
    val name: String = "Sample Media Shop",
    val whatsappUrl: String = "https://wa.me/15550100000", // the central WhatsApp
) {
    val partner get() = type != "fds"
    fun toJson() = JSONObject().put("type", type).put("name", name).put("whatsapp_url", whatsappUrl)
    companion object {
        // Blank type → null; an invalid url falls back to the central one for fds.
        fun from(o: JSONObject?): SupportContact? {
            if (o == null) return null
            // The return inside ifBlank exits from() itself, not just the lambda.
            val type = o.optString("type").ifBlank { return null }
            val url = o.optString("whatsapp_url").let { u ->
                when {
                    // This is a prefix check only; any other scheme or host is rejected.
                    u.startsWith("https://wa.me/") -> u
                    type == "fds" -> "https://wa.me/15550100000"
                    else -> "" // partner with no valid url → no WhatsApp link
                }
            }
            // A blank name falls back to the shop name for fds, otherwise to a generic label.
            return SupportContact(type, o.optString("name").ifBlank { if (type == "fds") "Sample Media Shop" else "your seller" }, url)
        }
    }
}
