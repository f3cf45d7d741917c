/*
 * Runnable that calls release() on the given player when run.
 */
package com.dorrotra.desktop

internal class VideoPlayerReleaser(private val vp: VideoPlayer) : Runnable {
    override fun run() = vp.release()
}
