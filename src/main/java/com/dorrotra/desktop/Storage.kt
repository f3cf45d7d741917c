/*
 * Hashes the UTF-8 bytes of text with SHA-256, as lowercase hex.
 */
package com.dorrotra.desktop

import java.security.MessageDigest

fun sha256(text: String): String {
    val md = MessageDigest.getInstance("SHA-256")
    // Each byte becomes two hex digits, so the result has 64 characters.
    return md.digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
