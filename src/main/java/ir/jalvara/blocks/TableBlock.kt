package ir.jalvara.blocks

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import ir.jalvara.core.Column
import ir.jalvara.core.Fmt
import ir.jalvara.core.HColor
import ir.jalvara.core.HIcon
import ir.jalvara.core.HRadius
import ir.jalvara.core.TableBlock
import ir.jalvara.core.fmtValue
import ir.jalvara.core.getNum
import ir.jalvara.core.getStr
import ir.jalvara.core.hText
import ir.jalvara.core.openLink
import ir.jalvara.core.paper
import ir.jalvara.core.plural
import ir.jalvara.core.safeUrl

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

// TableBlock: sticky header, sticky first column, click-to-sort, declared column formats,
// row deep-links.

// Cell text size in rem.
private const val CELL_REM = 0.95f
// Background of the striped rows.
private val EvenRow = HColor.oklch(0.985f, 0.004f, 285f)

@Composable
fun TableView(block: TableBlock, modifier: Modifier = Modifier) {
    // The early return is required: the code below reads columns[0] and indexes cells with i %
    // cols, which would fail with zero columns.
    if (block.columns.isEmpty()) return  // no columns -> render nothing
    // Keyed on block, so a new block starts unsorted and collapsed.
    var sort by remember(block) { mutableStateOf<Sort?>(null) }
    var showAll by remember(block) { mutableStateOf(false) }
    // The prefix is stripped only from a Text first column; any other format keeps cut at 0, so
    // BodyCell never strips.
    val cut = remember(block) {
        if (block.columns[0].format == Fmt.Text) sharedPrefix(block.rows, block.columns[0].key) else 0
    }
    // Rows are sorted before the first ten are taken, so the collapsed view shows the top of the
    // sorted order.
    val rows = remember(block, sort) { sortedRows(block.rows, sort) }
    BlockSection(title = block.title, modifier = modifier) {
        val visible = if (showAll) rows else rows.take(FOLD)
        TableBox(block.columns, visible, sort, cut) { key -> sort = nextSort(sort, key) }
        // The toggle appears only when there are more than ten rows, because otherwise both views
        // are identical.
        if (rows.size > FOLD) MoreRows(showAll, rows.size) { showAll = !showAll }
    }
}

// Toggle between the first rows and all rows, styled as a pill button.
@Composable
private fun MoreRows(all: Boolean, count: Int, onClick: () -> Unit) {
    val shape = CircleShape
    Row(modifier = Modifier.fillMaxWidth().padding(top = 2.dp)
        .clip(shape).background(HColor.paper).border(1.dp, HColor.ink.copy(alpha = .14f), shape)
        .clickable(role = Role.Button, onClick = onClick)
        .heightIn(min = 48.dp).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = if (all) "نمایش کمتر" else "نمایش همه\u200cی ${plural(count)} ردیف",
            style = hText(rem(CELL_REM), FontWeight.W500, 1.5f, HColor.ink))
    }
}

@Composable
private fun TableBox(
    columns: List<Column>, rows: List<Map<String, JsonElement>>, sort: Sort?, cut: Int, onSort: (String) -> Unit,
) {
    val hScroll = rememberScrollState()
    val vScroll = rememberScrollState()   // owned here: the sticky header needs the live y-offset
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Cap to most of the screen; the body scrolls vertically beyond it.
    val screenH = LocalConfiguration.current.screenHeightDp
    // Example: a 720dp-tall screen gives 468dp, and a 1000dp-tall screen is capped at 560dp.
    val maxH = minOf(screenH * 0.65f, 560f).dp
    val tableShape = RoundedCornerShape(HRadius.block)
    Box(modifier = Modifier.fillMaxWidth().paper(tableShape)) {
        // Bounded height so the body scrolls vertically; the columns span at least the
        // available width (maxWidth of BoxWithConstraints).
        BoxWithConstraints(modifier = Modifier.padding(start = 6.dp, top = 4.dp, end = 6.dp, bottom = 6.dp)
            .clip(RoundedCornerShape(HRadius.inner))) {
            Box(modifier = Modifier.heightIn(max = maxH).verticalScroll(vScroll).horizontalScroll(hScroll)) {
                // Scroll offsets are passed as lambdas so they are read inside graphicsLayer,
                // where scrolling only updates the layer and does not recompose the cells.
                TableLayout(columns, rows, sort, cut, { hScroll.value }, { vScroll.value }, rtl,
                    onSort, Modifier.widthIn(min = this@BoxWithConstraints.maxWidth))
            }
        }
        // Scroll hint: a fading shadow on the edge with more content (left in RTL),
        // shown while the table can still scroll forward.
        if (hScroll.canScrollForward) {
            Box(modifier = Modifier.matchParentSize().clip(tableShape).drawBehind {
                val w = 32.dp.toPx()
                val shadow = HColor.ink.copy(alpha = 0.16f)
                // In RTL the extra content is on the left, so the shadow starts at x = 0.
                // Otherwise it hugs the right edge.
                if (rtl) drawRect(brush = Brush.horizontalGradient(listOf(shadow, Color.Transparent),
                        startX = 0f, endX = w), size = Size(w, size.height))
                else drawRect(brush = Brush.horizontalGradient(listOf(shadow, Color.Transparent),
                        startX = size.width, endX = size.width - w),
                    topLeft = Offset(size.width - w, 0f), size = Size(w, size.height))
            })
        }
    }
}

// One Layout over all cells (header row first, then the body rows): every column sizes to
// its widest cell, text columns are clamped, and any surplus width is spread over the
// columns. The sticky header and first column re-apply the scroll offset via graphicsLayer.
@Composable
private fun TableLayout(
    columns: List<Column>, rows: List<Map<String, JsonElement>>, sort: Sort?, cut: Int,
    sx: () -> Int, sy: () -> Int, rtl: Boolean,
    onSort: (String) -> Unit, modifier: Modifier,
) {
    val cols = columns.size
    val dp = LocalConfiguration.current.screenWidthDp
    // In RTL the horizontal offset runs the other way, so the sign flips to keep the first column
    // pinned.
    val sxf = remember(rtl, sx) { { (if (rtl) -sx() else sx()).toFloat() } }
    // Remembered per screen width and column set.
    val policy = remember(dp, cols, columns) { MeasurePolicy { ms, cs ->
        val fontPx = 16.sp.toPx() * CELL_REM
        val floorW = (6.5f * fontPx).toInt()        // minimum width of a text column
        val textW = (fontPx * 18f).toInt()          // maximum width of a text column
        // Example: on a 400dp-wide screen the first column is capped at 160dp, unless textW is
        // smaller.
        val capW = minOf(textW, (dp.dp.toPx() * 0.40f).toInt())  // first column: at most 40% of the screen width
        val ws = IntArray(cols)
        // Cells arrive header row first, then body rows, row by row. So i % cols is the column and
        // i / cols is the row, with the header as row 0, and the header label also sets the width.
        for (i in ms.indices) ws[i % cols] = maxOf(ws[i % cols], ms[i].maxIntrinsicWidth(Int.MAX_VALUE))
        // Clamp only text columns; num/date keep their natural width.
        for (c in 0 until cols) if (columns[c].format == Fmt.Text)
            // maxOf keeps the upper bound at or above floorW. Without it, on a narrow screen
            // coerceIn would get max < min and throw.
            ws[c] = ws[c].coerceIn(floorW, if (c == 0) maxOf(capW, floorW) else textW)
        val total = ws.sum()
        // Spread the surplus over all columns in proportion to their widths; the last
        // column takes the rounding rest.
        if (total < cs.minWidth) {
            val deficit = cs.minWidth - total
            var assigned = 0
            for (c in 0 until cols) {
                // The product is taken in Long so deficit * width cannot overflow Int. Example:
                // deficit 100 with widths [200, 300] gives 40, and the last column gets the
                // remaining 60.
                val share = if (c == cols - 1) deficit - assigned else (deficit.toLong() * ws[c] / total).toInt()
                ws[c] += share; assigned += share
            }
        }
        // Row heights: wrapped cells grow their row, and the same widths are used
        // for measuring and placing.
        val rows = ms.size / cols
        val minCellH = 48.dp.roundToPx()     // touch-target floor
        val hs = IntArray(rows)
        for (r in 0 until rows) {
            var h = minCellH
            // Height is asked at the final column width, so a cell that wraps grows its row. Every
            // row is at least minCellH tall.
            for (c in 0 until cols) h = maxOf(h, ms[c + r * cols].maxIntrinsicHeight(ws[c]))
            hs[r] = h
        }
        // xs and ys are running sums of widths and heights, giving each cell's start position.
        val xs = IntArray(cols); for (c in 1 until cols) xs[c] = xs[c - 1] + ws[c - 1]
        val ys = IntArray(rows); for (r in 1 until rows) ys[r] = ys[r - 1] + hs[r - 1]
        // Fixed constraints make every cell fill its slot exactly, so backgrounds meet without
        // gaps.
        val placeables = ms.mapIndexed { i, m -> m.measure(Constraints.fixed(ws[i % cols], hs[i / cols])) }
        // After spreading the surplus, the width is at least cs.minWidth whenever the natural
        // total was below it.
        layout(ws.sum(), hs.sum()) {
            placeables.forEachIndexed { i, p -> p.placeRelative(xs[i % cols], ys[i / cols]) }
        }
    } }
    Layout(modifier = modifier, content = {
        columns.forEachIndexed { c, col ->
            HeaderCell(col, c == 0, sort?.takeIf { it.key == col.key }?.dir, sxf, sy) { onSort(col.key) }
        }
        rows.forEachIndexed { ri, row ->
            columns.forEachIndexed { ci, col ->
                BodyCell(col, ci, ci == cols - 1, row, ri % 2 == 1, cut, sxf)
            }
        }
    }, measurePolicy = policy)
}

/**
 * Every format except Text and Date counts as numeric and is end-aligned.
 */
private fun isNum(f: Fmt) = f != Fmt.Text && f != Fmt.Date

@Composable
private fun HeaderCell(col: Column, firstCol: Boolean, dir: Dir?, sx: () -> Float, sy: () -> Int, onClick: () -> Unit) {
    // a11y: Button role, contentDescription with the label, sort state as stateDescription.
    val sortDesc = when (dir) {
        Dir.Asc -> "صعودی"; Dir.Desc -> "نزولی"; null -> null
    }
    // The first header cell sits above other headers (3) and above the body's first column (1), so
    // the corner stays on top when both axes scroll.
    Box(modifier = Modifier
        .zIndex(if (firstCol) 4f else 3f)
        // re-apply the scroll offset on the pinned axes (see TableLayout)
        .graphicsLayer { translationY = sy().toFloat(); if (firstCol) translationX = sx() }
        .fillMaxSize().background(HColor.paper)
        .clickable(role = Role.Button, onClick = onClick)
        .semantics {
            contentDescription = "${col.label}، مرتب\u200cسازی"
            if (sortDesc != null) stateDescription = sortDesc
        },
        contentAlignment = if (isNum(col.format)) Alignment.CenterEnd else Alignment.CenterStart) {
        Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(text = col.label, softWrap = false,
                style = hText(rem(0.82f), FontWeight.W600, 1.6f, HColor.muted))
            // sort glyph, dimmed while the column is unsorted
            val icon = when (dir) {
                Dir.Asc -> "arrow-up"; Dir.Desc -> "arrow-down"; null -> "arrow-up-down"
            }
            HIcon(icon, size = 10.dp,
                tint = HColor.muted.copy(alpha = if (dir == null) 0.5f else 1f))
        }
    }
}

@Composable
private fun BodyCell(col: Column, ci: Int, lastCol: Boolean, row: Map<String, JsonElement>, odd: Boolean, cut: Int, sx: () -> Float) {
    // Row deep-link: the first cell of a row with a safe _url opens it.
    val ctx = LocalContext.current
    val url = row[col.key]
    // Only the first cell carries the row link. That is also the only cell that gets underlined.
    val rowUrl = if (ci == 0) safeUrl(getStr(row["_url"])) else null
    // Rounded only on the outer corners of the first and last column.
    val rowShape = RoundedCornerShape(
        topStart = if (ci == 0) 14.dp else 0.dp, topEnd = if (lastCol) 14.dp else 0.dp,
        bottomEnd = if (lastCol) 14.dp else 0.dp, bottomStart = if (ci == 0) 14.dp else 0.dp)
    // The sticky first column draws above the cells that scroll under it.
    Box(modifier = Modifier.zIndex(if (ci == 0) 1f else 0f)
        .let { m -> if (ci == 0) m.graphicsLayer { translationX = sx() } else m }
        .fillMaxSize().clip(rowShape)
        .background(if (odd) EvenRow else HColor.paper, rowShape)
        .let { m ->
            if (rowUrl != null) m.clickable(role = Role.Button) { openLink(ctx, rowUrl) }.opensOutside()
            else m
        }
        .padding(horizontal = 12.dp, vertical = 11.dp),
        contentAlignment = if (isNum(col.format)) Alignment.CenterEnd else Alignment.CenterStart) {
        // first column reads a touch heavier
        WithText(rem(CELL_REM), if (ci == 0) 600 else 500) {
            // Here url holds this column's cell value, not a link.
            val n = getNum(url)
            val money = col.format == Fmt.Toman || col.format == Fmt.Usd
            when {
                // A Percent cell that is not numeric falls through to the plain formatted value.
                col.format == Fmt.Percent && n != null -> Delta(n)
                money -> Money(url, col.format, showUnit = false)
                else -> {
                    // s is non-null only for Text columns whose value is a JSON string. Numbers
                    // and other values go through fmtValue and stay on one line.
                    val s = if (col.format == Fmt.Text) (url as? JsonPrimitive)?.takeIf { it.isString }?.content else null
                    val stripped = ci == 0 && cut > 0 && s != null
                    // This relies on cut not exceeding the length of any first-column string.
                    val text = if (stripped) s.substring(cut) else s ?: fmtValue(url, col.format)
                    val style = LocalTextStyle.current
                    // Strip the common group prefix but keep a11y intact: expose the full name.
                    Text(iso(text), maxLines = if (s != null) 2 else 1, // text wraps to 2 lines, other values stay on one
                        overflow = TextOverflow.Ellipsis, softWrap = s != null,
                        style = style.copy(
                            textDecoration = if (rowUrl != null) TextDecoration.Underline else null,
                            lineHeight = style.fontSize * 1.55f,
                        ),
                        modifier = if (stripped) Modifier.semantics { contentDescription = s } else Modifier)
                }
            }
        }
    }
}
