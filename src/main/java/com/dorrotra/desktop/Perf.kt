/*
 * When FDS_PERF equals "1", frame() and paint() add counts and nanosecond durations to atomic
 * counters. A daemon thread swaps the counters to zero each second and appends average
 * milliseconds per decoded and painted frame to perf.log under AppDirs.data.
 */
package com.dorrotra.desktop

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object Perf {
    val on: Boolean = System.getenv("FDS_PERF") == "1"
    private val frames = AtomicInteger()
    private val paints = AtomicInteger()
    private val copyNs = AtomicLong()
    private val paintNs = AtomicLong()
    private val log by lazy { File(AppDirs.data, "perf.log") }

    init {
        if (on) Thread {
            while (true) {
                Thread.sleep(1000)
                val f = frames.getAndSet(0)
                val p = paints.getAndSet(0)
                val c = copyNs.getAndSet(0)
                val d = paintNs.getAndSet(0)
                // Seconds with no activity log nothing; e.g. 3 frames totalling 6,000,000 ns log
                // copyMs=2.00.
                if (f + p > 0) {
                    note("decoded=$f painted=$p copyMs=${"%.2f".format(if (f > 0) c / f / 1e6 else 0.0)} paintMs=${"%.2f".format(if (p > 0) d / p / 1e6 else 0.0)}")
                }
            }
        }.apply { isDaemon = true }.start()
    }

    fun frame(ns: Long) { if (on) { frames.incrementAndGet(); copyNs.addAndGet(ns) } }
    fun paint(ns: Long) { if (on) { paints.incrementAndGet(); paintNs.addAndGet(ns) } }
    fun note(text: String) { if (on) runCatching { log.appendText("${System.currentTimeMillis()} $text\n") } }
}
