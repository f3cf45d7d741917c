package com.dorrotra.desktop

import org.json.JSONArray
import org.json.JSONObject

/**
 * Saved profiles, favorites per account, and watch progress for Continue
 * Watching, all kept in one SecureDoc.
 */
object Library {
    private val doc = SecureDoc("library")

    // region Profiles

    fun profiles(): List<Profile> =
        doc.read().optJSONArray("profiles")
            ?.let { arr -> (0 until arr.length()).map { Profile.fromJson(arr.getJSONObject(it)) } } ?: emptyList()

    /** Replaces any profile with the same name or the same server and username, and makes it active. */
    fun saveProfile(p: Profile) = doc.edit { root ->
        val list = profiles().filterNot {
            // Names match case-insensitively, but server and username must match exactly, so one
            // saved profile can replace two older ones.
            it.name.equals(p.name, ignoreCase = true) || (it.server == p.server && it.username == p.username)
        } + p
        root.put("profiles", JSONArray(list.map { it.toJson() }))
        root.put("active", p.name)
    }

    fun deleteProfile(p: Profile) = doc.edit { root ->
        root.put("profiles", JSONArray(profiles().filterNot { it == p }.map { it.toJson() }))
        // Clears the active name only when it pointed at the deleted profile.
        if (root.optString("active") == p.name) root.remove("active")
    }

    fun active(): Profile? {
        val name = doc.read().optString("active")
        // This name match is case-sensitive, unlike the one in saveProfile.
        return profiles().firstOrNull { it.name == name }
    }

    fun setActive(p: Profile) {
        doc.put("active", p.name)
    }

    // endregion

    private fun key(profile: Profile?): String =
        sha256("${profile?.server}|${profile?.username}").take(16)

    // region Favorites

    fun favorites(profile: Profile?): Set<String> =
        doc.read().optJSONObject("favorites")?.optJSONArray(key(profile))
            ?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } ?: emptySet()

    fun toggleFavorite(profile: Profile?, entryKey: String) = doc.edit { j ->
        val favs = j.optJSONObject("favorites") ?: JSONObject()
        val set = favorites(profile).toMutableSet().apply {
            // add returns false when the key is already there, so a second call removes it.
            if (!add(entryKey)) remove(entryKey)
        }
        favs.put(key(profile), JSONArray(set.toList()))
        j.put("favorites", favs)
    }

    // endregion

    // region Continue watching

    /** Most recent first. Each item: url, title, kind, image, pos, dur, at, season, episode, series_id, series_title, id */
    fun progress(profile: Profile?): List<JSONObject> =
        doc.read().optJSONObject("continue")?.optJSONArray(key(profile))
            ?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()

    fun saveProgress(profile: Profile?, entry: MediaEntry, positionMs: Long, durationMs: Long) =
        doc.edit { j ->
            if (entry.kind == MediaKind.LIVE || entry.kind == MediaKind.RADIO) return@edit
            val cont = j.optJSONObject("continue") ?: JSONObject()
            // With a 3_600_000 ms duration, any position past 3_510_000 counts as finished. A
            // duration of zero or less never does.
            val finished = durationMs > 0 && positionMs > durationMs - 90_000 // nearing the end
            // Keeps at most one entry per stream URL.
            val others = progress(profile).filterNot { it.optString("url") == entry.streamUrl }
            val item = JSONObject()
                .put("url", entry.streamUrl).put("title", entry.title).put("kind", entry.kind.name)
                .put("image", entry.imageUrl).put("pos", positionMs).put("dur", durationMs)
                .put("at", System.currentTimeMillis()).put("season", entry.seasonNumber ?: 0)
                .put("episode", entry.episodeNumber ?: 0).put("series_id", entry.seriesId)
                .put("series_title", entry.seriesTitle).put("id", entry.id)
            // Finished items and those under 30 seconds are dropped rather than saved. The newest
            // goes first, and the list is capped at 40.
            val list = (if (finished || positionMs < 30_000) others else listOf(item) + others).take(40)
            cont.put(key(profile), JSONArray(list))
            j.put("continue", cont)
        }

    /** Saved position for a stream, or 0 if there is none. */
    fun savedPosition(profile: Profile?, url: String): Long =
        progress(profile).firstOrNull { it.optString("url") == url }?.optLong("pos") ?: 0L

    // endregion
}
