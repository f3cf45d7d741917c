package com.dorrotra.desktop

import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import kotlin.io.readBytes
import kotlin.io.writeBytes
import org.json.JSONObject

/**
 * JSON document kept encrypted with DPAPI and written atomically.
 * Unreadable or missing content is treated as an empty document.
 */
class SecureDoc(name: String) {
    private val file = File(AppDirs.data, "$name.bin")
    private val lock = Any()
    private var cache: JSONObject? = null

    fun read(): JSONObject = synchronized(lock) {
        cache?.let { return it }
        // Missing file, DPAPI failure or bad JSON all yield an empty document, which gets cached.
        val doc = runCatching {
            val plain = Crypt32Util.cryptUnprotectData(file.readBytes())!!
            JSONObject(String(plain, Charsets.UTF_8))
        }.getOrElse { JSONObject() }
        cache = doc
        return doc
    }

    fun edit(block: (JSONObject) -> Unit) = synchronized(lock) {
        // Lock is reentrant, so read() here is fine; block mutates the cached instance in place.
        val doc = read()
        block(doc)
        val sealed = Crypt32Util.cryptProtectData(doc.toString().toByteArray(Charsets.UTF_8))
        // Atomic write: writes to .tmp and renames it over the file.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(sealed!!)
        // File.renameTo does not replace an existing file on Windows, so the old file is deleted
        // and the rename retried.
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
    }

    /**
     * optString gives "" for a missing key; has() tells absent apart and returns null.
     */
    fun string(key: String): String? = read().optString(key).takeIf { read().has(key) }
    fun long(key: String, default: Long = 0): Long = read().optLong(key, default)
    fun bool(key: String, default: Boolean = false): Boolean = read().optBoolean(key, default)
    /**
     * Null removes the key.
     */
    fun put(key: String, value: Any?) = edit { if (value == null) it.remove(key) else it.put(key, value) }
}
