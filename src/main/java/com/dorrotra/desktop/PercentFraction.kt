/*
 * Turns a whole percent into a fraction; for example, 45 becomes 0.45.
 */
package com.dorrotra.desktop

internal class PercentFraction(
    private val percent: Int,
) : () -> Float {
    override fun invoke(): Float {
        return percent / 100f
    }
}
