package ir.jalvara.blocks

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalDensity

import ir.jalvara.core.ChartBlock
import ir.jalvara.core.ChartKind
import ir.jalvara.core.HColor
import ir.jalvara.core.HRadius
import ir.jalvara.core.fmtAxis
import ir.jalvara.core.fmtX
import ir.jalvara.core.hText
import ir.jalvara.core.paper

import kotlin.math.abs

/**
 * The dash pattern is 2 px on and 5 px off, measured in the units of the scaled plot.
 */
private val GridDash = PathEffect.dashPathEffect(floatArrayOf(2f, 5f), 0f)

/**
 * ChartView — LINE and BAR charts drawn on a Path / Canvas.
 *
 *  - LINE: smooth Catmull–Rom curves that pass through every point. Gaps are
 *    broken into separate runs, never bridged.
 *  - BAR: rounded bars, dimmed to 0.45 while another is active.
 *  - Gridlines faint and dashed, axis labels muted.
 *  - Point dots are drawn for up to 24 points; above that only the active one.
 *  - Tap / drag selects the nearest point, shown with a reference line and a
 *    live readout of its formatted value.
 *  - The canvas carries a prose summary as its content description.
 */

private const val LABEL_GAP = 14f

@Composable
fun ChartView(block: ChartBlock, modifier: Modifier = Modifier) {
    val n = block.x.size
    val series = block.series
    val isLine = block.kind == ChartKind.Line
    val density = LocalDensity.current.density
    val measurer = rememberTextMeasurer()
    val axisStyle = hText(12.sp, FontWeight.W400, 1.6f, HColor.muted)

    // The active (focused) point. Line: default to the latest point;
    // bar: null (no pre-selected bar).
    var active by remember(block) { mutableStateOf<Int?>(if (isLine) n - 1 else null) }
    // Canvas width in dp, reported back from the layout.
    var width by remember { mutableFloatStateOf(320f) }

    // Layout geometry for this frame. The Y axis is sized to hold the widest
    // formatted label in this font, plus a label gap.
    val scale = remember(block) { chartScale(block) }
    val yLabels = remember(scale, block.format) { scale.ticks.map { iso(fmtAxis(it, block.format)) } }
    // Measured widths are in px and are divided by density to get dp, the unit Geom works in.
    val widestY = yLabels.maxOf { measurer.measure(it, axisStyle).size.width } / density
    val g = Geom(block.kind, n, scale, width, widestY + LABEL_GAP)
    // Keyed on the bar mode and band width because shortLabel shortens labels to fit them.
    val xLabels = remember(g.bar, g.band, block) {
        block.x.map { iso(shortLabel(fmtX(it), g.bar, g.band)) }
    }

    // Kept up to date so the gesture handlers always use the current geometry.
    val pick by rememberUpdatedState({ px: Float -> active = g.nearest(px / density) })

    BlockSection(
        title = block.title,
        end = {
            if (series.size == 1 && series[0].change != null) {
                WithText(rem(.78f), 700) { Delta(series[0].change!!) }
            }
        },
        modifier = modifier,
    ) {
        Column(
            Modifier.fillMaxWidth().paper(RoundedCornerShape(HRadius.block)).padding(18.dp, 18.dp, 18.dp, 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (series.size > 1) Legend(series.map { it.name to it.change })

            // The interactive, prose-summarized canvas.
            Canvas(
                Modifier.fillMaxWidth().height(CHART_H.dp)
                    .onSizeChanged { width = it.width / density }
                    .pointerInput(Unit) { detectTapGestures(onPress = { pos: Offset -> pick(pos.x) }) }
                    .pointerInput(Unit) {
                        // Selecting at drag start too means the point under the finger is picked
                        // before any movement.
                        detectHorizontalDragGestures(onDragStart = { pick(it.x) }) { change, _ ->
                            pick(change.position.x)
                        }
                    }
                    .clearAndSetSemantics {
                        // clearAndSetSemantics drops any child semantics, so accessibility
                        // services read only this summary.
                        contentDescription = chartSummary(block)
                        role = Role.Image
                    },
            ) {
                drawChart(block, g, yLabels, xLabels, active, measurer, axisStyle)
            }

            // Live readout of the active point.
            Readout(block, active)
        }
    }
}

@Composable
private fun Legend(items: List<Pair<String, Double?>>) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        items.forEachIndexed { i, (name, change) ->
            Row(
                Modifier.background(HColor.sunk, CircleShape).padding(10.dp, 2.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Swatch(i)
                Text(iso(name), style = hText(rem(.82f), FontWeight.W500, 1.6f, HColor.ink))
                if (change != null) WithText(rem(.78f), 700) { Delta(change) }
            }
        }
    }
}

@Composable
private fun Swatch(i: Int) {
    Box(
        Modifier.size(8.dp).background(HColor.series[i % HColor.series.size], CircleShape),
    )
}

@Composable
private fun Readout(block: ChartBlock, active: Int?) {
    val density = LocalDensity.current
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = with(density) { (rem(.9f) * 3.4f).toDp() })
            .clip(RoundedCornerShape(16.dp))
            .background(HColor.sunk)
            .padding(12.dp, 8.dp)
            // Politely announces the readout when the active point changes.
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        val style = hText(rem(.9f), FontWeight.W400, 1.6f, HColor.ink)
        if (active == null) {
            Text("برای دیدن عدد دقیق، روی نمودار بزنید.", style = style)
        } else {
            Text(iso(fmtX(block.x[active])), style = style.copy(fontWeight = FontWeight.W700))
            block.series.forEachIndexed { i, s ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (block.series.size > 1) Swatch(i)
                    // A series shorter than the x list reads as null at the missing index rather
                    // than failing.
                    var readout = iso(readoutValue(s.values.getOrNull(active), block.format))
                    // The name prefix is only needed to tell series apart when there is more than
                    // one.
                    if (block.series.size > 1) readout = "${iso(s.name)}: $readout"
                    Text(readout, style = style)
                }
            }
        }
    }
}

private fun DrawScope.drawChart(
    block: ChartBlock,
    g: Geom,
    yLabels: List<String>,
    labels: List<String>,
    active: Int?,
    measurer: TextMeasurer,
    axisStyle: TextStyle,
) {
    val series = block.series
    val n = g.n
    // ── plot: scaled to dp by the density transform (labels measure in px). ────
    val d = density
    val color = { i: Int -> HColor.series[i % HColor.series.size] }
    // Bottom of the plot, where a single line's area band closes.
    val baseline = M_TOP + g.innerH
    // Where a bar rises from: zero, clamped to the domain.
    val y0 = g.y(maxOf(g.scale.lo, minOf(0.0, g.scale.hi)))

    // Inside this transform the plot draws in dp. Text drawn after it is in native px, so its dp
    // positions are multiplied by d.
    withTransform({ scale(d, d, Offset.Zero) }) {
        // gridlines — faint and dashed, no heavier than the data
        for (t in g.scale.ticks) {
            drawLine(
                HColor.ink.copy(alpha = .12f),
                Offset(g.left, g.y(t)), Offset(g.left + g.innerW, g.y(t)),
                strokeWidth = 1f, pathEffect = GridDash,
            )
        }

        if (block.kind == ChartKind.Line) {
            // inked guide at the active point — drawn FIRST so the lines sit on it
            active?.let {
                drawLine(
                    HColor.muted, Offset(g.xAt(it), M_TOP), Offset(g.xAt(it), baseline),
                    strokeWidth = 1f, pathEffect = GridDash,
                )
            }
            series.forEachIndexed { i, s ->
                val c = color(i)
                // Break the series into separate runs at every gap, so a null
                // point is never bridged by a line.
                for (run in runsOf(s.values)) {
                    val pts = run.map { idx -> Offset(g.xAt(idx), g.y(s.values[idx]!!)) }
                    val path = catmullRom(pts)
                    // area band under a single series
                    if (series.size == 1 && pts.size > 1) {
                        val area = Path().apply {
                            addPath(path)
                            // The band closes down to the baseline and back, giving a filled shape
                            // under the curve.
                            lineTo(pts.last().x, baseline)
                            lineTo(pts.first().x, baseline)
                            close()
                        }
                        drawPath(area, c.copy(alpha = .10f))
                    }
                    drawPath(
                        path, c,
                        style = Stroke(2.75f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                }
                // point dots — carry the series hue; only the ACTIVE point
                // wears the white halo.
                s.values.forEachIndexed { idx, v ->
                    if (v == null) return@forEachIndexed
                    val center = Offset(g.xAt(idx), g.y(v))
                    // Small dots are drawn only when there are 24 points or fewer.
                    val denseVal = n <= 24
                    when {
                        denseVal && active != idx -> drawCircle(c, 2.5f, center)
                        active == idx -> {
                            // A white disc under a stroked ring in the series hue forms the halo.
                            drawCircle(Color.White, if (denseVal) 5.5f else 5f, center)
                            drawCircle(c, if (denseVal) 5.5f else 5f, center, style = Stroke(3f))
                        }
                        else -> {} // above 24 points, inactive ones get no dot
                    }
                }
            }
        } else {
            // bars — rounded, at least 2 high; dimmed when another is active
            val bw = minOf(44f, g.band * .7f / series.size)
            series.forEachIndexed { s, sr ->
                sr.values.forEachIndexed { idx, v ->
                    val vv = v ?: return@forEachIndexed
                    // Series are fanned around the point's centre. Three series sit at offsets of
                    // -1, 0 and +1 bar widths, and two sit at -0.5 and +0.5.
                    val cx = g.xAt(idx) + (s - (series.size - 1) / 2f) * bw
                    // Screen y grows downward, so the smaller y is the top. Negative values hang
                    // below y0.
                    val top = minOf(g.y(vv), y0)
                    val h = maxOf(2f, abs(y0 - g.y(vv)))
                    drawRoundRect(
                        color = color(s).copy(alpha = if (active == null || active == idx) 1f else .45f),
                        topLeft = Offset(cx - bw / 2, top),
                        size = Size(bw, h),
                        cornerRadius = CornerRadius(5f, 5f),
                    )
                }
            }
        }
    }

    // ── y-axis labels, right-aligned against the axis in native px ───────
    // Each is measured, so a long tick label never crosses the axis into the plot.
    g.scale.ticks.forEachIndexed { i, t ->
        val lay = measurer.measure(yLabels[i], axisStyle)
        // g.left is in dp and the measured width is in px. The label's right edge ends 8 dp left
        // of the axis.
        val x = ((g.left - 8) * d) - lay.size.width
        drawText(
            lay, topLeft = Offset(x, g.y(t) * d - lay.size.height / 2f),
        )
    }

    // ── x-axis labels — skip some so they never collide ─
    // Anchored under their point, but clamped on-canvas so a label at an edge
    // point never hangs over the canvas edge.
    val xGap = if (g.bar) 52f else 76f
    val widest = labels.maxOf { measurer.measure(it, axisStyle).size.width } / d
    // Labels are spaced at least the mode's minimum gap, or the widest label plus 12 dp if that is
    // larger.
    val shown = labelIndices(n, g.innerW, maxOf(xGap, widest + 12f))
    shown.forEachIndexed { k, i ->
        val lay = measurer.measure(labels[i], axisStyle)
        val w = lay.size.width
        // Bars centre under their column; line labels start at the first point,
        // end at the last one and centre under the rest.
        var left = g.xAt(i) * d
        // Line labels hug the plot edges: the first starts at its point, the last ends at its
        // point, and the rest are centred.
        left = if (g.bar) left - w / 2 else if (k == 0) left else left - (if (k == shown.lastIndex) w else w / 2)
        // The upper bound is floored at 0, because coerceIn throws when min exceeds max, which
        // would happen for a label wider than the canvas.
        left = left.coerceIn(0f, maxOf(0f, size.width - w))
        drawText(
            lay,
            topLeft = Offset(left, 212f * d - lay.firstBaseline),
        )
    }
}

private fun catmullRom(p: List<Offset>): Path {
    val path = Path()
    path.moveTo(p[0].x, p[0].y)
    // With a single point the loop never runs, and the path holds only the moveTo.
    for (i in 0 until p.size - 1) {
        // The endpoints are repeated as their own neighbours, so the first and last segments get
        // one-sided tangents and the curve still starts and ends exactly on the data.
        val p0 = p.getOrNull(i - 1) ?: p[i]
        val p1 = p[i]
        val p2 = p[i + 1]
        val p3 = p.getOrNull(i + 2) ?: p2
        // Catmull–Rom to cubic Bézier: each control point is the nearer point plus one sixth of
        // the chord between its neighbours. For example, p0=(0,0), p1=(10,0), p2=(20,10) puts the
        // first control at (13.33, 1.67).
        path.cubicTo(
            p1.x + (p2.x - p0.x) / 6f, p1.y + (p2.y - p0.y) / 6f,
            p2.x - (p3.x - p1.x) / 6f, p2.y - (p3.y - p1.y) / 6f,
            p2.x, p2.y,
        )
    }
    return path
}
