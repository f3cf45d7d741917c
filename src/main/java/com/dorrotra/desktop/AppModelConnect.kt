/*
 * Verifies a cleaned profile with a fresh Catalog; only on success is it saved, reloaded, opened
 * and made current.
 */
package com.dorrotra.desktop

/** Verifies a profile against the server before saving it. */
internal suspend fun AppModel.connectProfile(profile: Profile) {
    // Drops all whitespace and trailing slashes: "a.b/ /" becomes "a.b".
    val cleaned = profile.copy(server = profile.server.filterNot { it.isWhitespace() }.trimEnd('/'))
    val candidate = Catalog(cleaned)
    runCatching { candidate.verify() }
        .onSuccess {
            Library.saveProfile(cleaned)
            profiles = Library.profiles()
            openProfile(cleaned)
            catalog = candidate
        }
        .onFailure { error -> message = friendly(error) }
    busy = false
}
