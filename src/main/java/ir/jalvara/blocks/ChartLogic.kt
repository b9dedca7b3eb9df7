package ir.jalvara.blocks

import ir.jalvara.core.ChartBlock
import ir.jalvara.core.ChartKind
import ir.jalvara.core.Fmt
import ir.jalvara.core.fmtBig
import ir.jalvara.core.fmtX

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

const val CHART_H = 220f
const val M_TOP = 14f
const val M_BOTTOM = 30f
const val M_RIGHT = 10f

/** Rounds half up, like JavaScript's Math.round. */
internal fun jsRound(x: Double): Double = floor(x + 0.5)

/** Nice y scale: steps of 1, 2, 2.5, 5 or 10 times a power of ten. */
fun niceScale(loIn: Double, hiIn: Double, count: Int = 4): Scale {
    var lo = loIn; var hi = hiIn
    // With lo == hi, raw would be 0 and log10(0) is -infinity. Pad by 10% of |lo|, or by 1 at
    // zero; 50..50 becomes 45..55.
    if (lo == hi) { val pad = if (abs(lo) * 0.1 != 0.0) abs(lo) * 0.1 else 1.0; lo -= pad; hi += pad }
    val raw = (hi - lo) / count
    val mag = 10.0.pow(floor(log10(raw)))
    // raw/mag lies in [1, 10), and the first matching range wins at the shared bounds. Example:
    // 0..37 gives raw 9.25, step 10 and ticks 0,10,20,30,40.
    val step = mag * when (raw / mag) {
        in Double.NEGATIVE_INFINITY..1.0 -> 1.0
        in 1.0..2.0 -> 2.0
        in 2.0..2.5 -> 2.5
        in 2.5..5.0 -> 5.0
        else -> 10.0
    }
    val start = floor(lo / step) * step
    val end = ceil(hi / step) * step
    val ticks = mutableListOf<Double>()
    var t = start
    // Half a step of slack keeps the end tick despite float drift, and rounding t/step snaps drift
    // such as 0.30000000000000004.
    while (t <= end + step / 2) { ticks += jsRound(t / step) * step; t += step }
    return Scale(start, end, ticks)
}

/** Scale for a [ChartBlock]: bar always includes 0; nulls skipped; non-finite ignored. */
fun chartScale(block: ChartBlock): Scale {
    val nums = block.series.flatMap { s -> s.values.filterNotNull().filter { it.isFinite() } }
    // With no finite values, the scale falls back to 0..1.
    if (nums.isEmpty()) return niceScale(0.0, 1.0)
    var lo = nums.min(); var hi = nums.max()
    // Bars grow from a baseline at 0. Lines get 8% padding on each side: 10..60 becomes 6..64.
    if (block.kind == ChartKind.Bar) { lo = min(0.0, lo); hi = max(0.0, hi) }
    else { val pad = (hi - lo) * 0.08; lo -= pad; hi += pad }
    return niceScale(lo, hi)
}

/** Adaptive label indices: avoids overlap yet keeps the endpoints. */
fun labelIndices(n: Int, innerW: Float, slot: Float): List<Int> {
    // At least two labels keep both endpoints and keep maxL-1 non-zero. Example: n=10, maxL=4
    // gives 0,3,6,9.
    val maxL = max(2, min(n, floor(innerW / slot).toInt()))
    if (n <= maxL) return (0 until n).toList()
    return (0 until maxL).map { jsRound(it.toDouble() * (n - 1) / (maxL - 1)).toInt() }
}

/** Short label: in bar mode without horizontal room, cap at ~8 chars + …. */
fun shortLabel(s: String, bar: Boolean, band: Float): String =
    if (bar && band < 70f && s.length > 9) s.take(8) + "…" else s

/** Splits into contiguous non-null runs (line charts break gaps). */
fun runsOf(values: List<Double?>): List<List<Int>> {
    val runs = mutableListOf<List<Int>>()
    var cur = mutableListOf<Int>()
    // A null ends the current run, and indices refer to the original list. Example: [1,null,2,3]
    // gives [[0],[2,3]].
    values.forEachIndexed { i, v -> if (v == null) { if (cur.isNotEmpty()) runs += cur; cur = mutableListOf() } else cur += i }
    if (cur.isNotEmpty()) runs += cur
    return runs
}

/** Persian readout value for a cursor cell. */
fun readoutValue(v: Double?, format: Fmt): String {
    val f = fmtBig(v?.let { JsonPrimitive(it) } ?: JsonNull, format)
    return if (f.unit != null) "${f.text} ${f.unit}" else f.text
}

/** Text summary of a chart: title, series, x range and each series' first and last value. */
fun chartSummary(block: ChartBlock): String = buildList {
    // first() and last() throw on empty x. A series with no non-null values is left out of the
    // summary.
    val x = block.x
    add("${block.title}. ${block.series.joinToString("، ") { it.name }}." +
        " از ${fmtX(x.first())} تا ${fmtX(x.last())}.")
    block.series.forEach { s ->
        val first = s.values.firstOrNull { it != null }; val last = s.values.lastOrNull { it != null }
        if (first != null && last != null)
            add("${s.name}: از ${readoutValue(first, block.format)} تا ${readoutValue(last, block.format)}.")
    }
}.joinToString(" ")
