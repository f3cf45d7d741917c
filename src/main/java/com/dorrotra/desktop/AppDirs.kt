package com.dorrotra.desktop

import java.io.File

/**
 * Desktop app-private storage root: `%APPDATA%\FDS IPTV Player`,
 * or `~/.fds/FDS IPTV Player` when APPDATA is not set.
 */
object AppDirs {
    /** Lazily created on first access. */
    val data: File by lazy {
        // APPDATA is normally set only on Windows, so other systems use the home-directory
        // fallback.
        val base = System.getenv("APPDATA")?.let { File(it) }
            ?: File(System.getProperty("user.home"), ".fds")
        File(base, "FDS IPTV Player").apply { mkdirs() }
    }
}
