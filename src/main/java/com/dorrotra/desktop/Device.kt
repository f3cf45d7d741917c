package com.dorrotra.desktop

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.net.InetAddress
import java.util.UUID

object Device {
    val id: String by lazy {
        // Windows MachineGuid is machine-scoped; it is hashed locally together
        // with the app id before use.
        val raw = runCatching {
            Advapi32Util.registryGetStringValue(
                WinReg.HKEY_LOCAL_MACHINE,
                "SOFTWARE\\Microsoft\\Cryptography",
                "MachineGuid"
            )
        }.getOrNull().orEmpty()
        // A failed or blank registry read falls through to the stored random id.
        if (raw.isNotBlank()) {
            sha256("$raw|com.dorrotra.desktop|windows")
        } else {
            // Last-resort fallback: a random id stored once in the device document.
            val preferences = SecureDoc("device")
            // The id is created once and reused on later runs; unlike the registry path it is not
            // hashed.
            preferences.string("fallback_id") ?: UUID.randomUUID().toString().also {
                preferences.put("fallback_id", it)
            }
        }
    }
    val label: String by lazy {
        // Falls back to "PC" when the host name cannot be resolved.
        val host = runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("PC")
        "Windows PC ($host)".take(110)
    }
}
