/*
 * Converts a source profile to and from a JSON object using the keys name, type, server, username
 * and password.
 */
package com.dorrotra.desktop

import org.json.JSONObject

data class Profile(val name: String, val type: SourceType, val server: String, val username: String = "", val password: String = "") {
    fun toJson(): JSONObject = JSONObject()
        .put("name", name).put("type", type.name).put("server", server)
        .put("username", username).put("password", password)
    companion object {
        // optString turns missing fields into empty strings, and a missing or unknown type falls
        // back to SourceType.XTREAM.
        fun fromJson(o: JSONObject) = Profile(
            o.optString("name"), runCatching { enumValueOf<SourceType>(o.optString("type")) }.getOrElse { SourceType.XTREAM },
            o.optString("server"), o.optString("username"), o.optString("password")
        )
    }
}
