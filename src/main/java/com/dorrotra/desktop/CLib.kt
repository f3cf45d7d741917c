/*
 * JNA binding for C memcpy: copies n bytes from src into dst.
 */
package com.dorrotra.desktop

import com.sun.jna.Library
import com.sun.jna.Pointer

/** System memcpy. */
internal interface CLib : Library {
    fun memcpy(dst: Pointer, src: Pointer, n: Long): Pointer
}
