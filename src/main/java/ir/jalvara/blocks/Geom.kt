/*
 * Maps chart indices and values to pixel positions in a fixed-height plot area, and maps a touch x
 * back to the nearest data index.
 */
package ir.jalvara.blocks

import ir.jalvara.core.ChartKind

import kotlin.math.floor
import kotlin.math.max

internal class Geom(
    val kind: ChartKind, val n: Int, val scale: Scale,
    width: Float, val left: Float,
) {
    val bar = kind == ChartKind.Bar
    val innerW = max(60f, width - left - M_RIGHT)
    val innerH = CHART_H - M_TOP - M_BOTTOM
    val band = innerW / max(n, 1)
    /**
     * Linear map with scale.lo at the bottom and scale.hi at the top, since screen y grows
     * downward.
     */
    fun y(v: Double): Float = (M_TOP + innerH - ((v - scale.lo) / (scale.hi - scale.lo)) * innerH).toFloat()
    fun xAt(i: Int): Float = if (bar) left + band * (i + 0.5f) else left + if (n == 1) innerW / 2 else innerW * i / (n - 1)
    fun nearest(x: Float): Int {
        val raw = x - left
        // Clamped to 0..n-1, and NaN gives 0.
        return (if (bar) floor((raw / band).toDouble()) else jsRound((raw / innerW * (n - 1)).toDouble()))
            .takeIf { !it.isNaN() }?.coerceIn(0.0, max(n - 1, 0).toDouble())?.toInt() ?: 0
    }
}
