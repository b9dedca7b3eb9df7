/*
 * Renders two kinds of content block in Compose: a stats block as a two-column grid of metric
 * tiles, and a list block as a column of rows with dividers between them. StatsView splits the
 * items into pairs and works out one value text size, which every Tile in the grid shares. Each
 * Tile merges its label, exact value and delta into a single accessibility description. ListView
 * stacks ListRow entries. Each row checks its url through safeUrl once, and that one result
 * decides whether the row is clickable, which colour the title uses and whether the trailing icon
 * appears.
 */
package ir.jalvara.blocks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.jalvara.core.Fmt
import ir.jalvara.core.HColor
import ir.jalvara.core.HIcon
import ir.jalvara.core.HRadius
import ir.jalvara.core.ListBlock
import ir.jalvara.core.ListItem
import ir.jalvara.core.Stat
import ir.jalvara.core.StatsBlock
import ir.jalvara.core.faProse
import ir.jalvara.core.fmtBig
import ir.jalvara.core.fmtDate
import ir.jalvara.core.hText
import ir.jalvara.core.openLink
import ir.jalvara.core.paper
import ir.jalvara.core.safeUrl
import kotlinx.serialization.json.JsonPrimitive

/**
 * Stats block: 2-column grid of metric tiles.
 */
@Composable
fun StatsView(block: StatsBlock, modifier: Modifier = Modifier) {
    // Value size follows the screen width, kept within 18.4sp..21.6sp.
    val valueSize = (LocalConfiguration.current.screenWidthDp * 0.046f).coerceIn(18.4f, 21.6f).sp
    BlockSection(title = block.title, modifier = modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Items are taken two at a time, so five stats give rows of 2, 2 and 1, and an empty
            // list draws no rows.
            block.items.chunked(2).forEach { row ->
                Row(
                    modifier = Modifier.height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Each tile has weight 1 and fills the height. Because the row is measured at
                    // IntrinsicSize.Min, both tiles in a row stretch to the height of the taller
                    // one.
                    row.forEach { stat ->
                        Tile(stat, valueSize, Modifier.weight(1f).fillMaxHeight())
                    }
                    // A lone last tile gets an empty weighted spacer so it keeps half the width
                    // instead of spanning the whole row.
                    if (row.size == 1) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
private fun Tile(stat: Stat, valueSize: TextUnit, modifier: Modifier) {
    // This exact text feeds only the accessibility description; the visible value is drawn
    // separately below.
    val exact = fmtBig(stat.value, stat.format).exact
    val delta = stat.delta
    Column(
        modifier = modifier
            .paper(RoundedCornerShape(HRadius.stat))
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 14.dp)
            .clearAndSetSemantics {
                // clearAndSetSemantics drops the children's semantics, so a screen reader hears
                // one string: the label, a colon and the exact value, then an Arabic comma and the
                // delta description when a delta exists.
                contentDescription =
                    stat.label + ": " + exact + (if (delta != null) "، " + deltaDescription(delta) else "")
            },
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(stat.label, style = hText(rem(0.85f), FontWeight.W500, 1.5f, HColor.muted))
        WithText(valueSize, 700, lineHeight = 1.3f) {
            // Free-text values are shaped as prose; everything else goes through Money.
            val text = (stat.value as? JsonPrimitive)?.takeIf { it.isString }?.content
            // Only a string primitive whose format is Text is shaped as prose. A string with any
            // other format, or a non-string value, goes to Money.
            if (text != null && stat.format == Fmt.Text) Text(faProse(text))
            else Money(stat.value, stat.format, big = true)
        }
        if (delta != null) {
            WithText(rem(0.8f), 700) { Delta(delta) }
        }
    }
}

/**
 * List block: rows, each with an optional link.
 *
 * Only a url accepted by `safeUrl` yields a tappable row that opens the link;
 * any other url yields a non-interactive row.
 */
@Composable
fun ListView(block: ListBlock, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(HRadius.block)
    BlockSection(title = block.title, modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxWidth().paper(shape).clip(shape).padding(6.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // A divider goes before every row except the first, so n items give n−1 lines.
            block.items.forEachIndexed { i, it ->
                if (i > 0) Spacer(Modifier.fillMaxWidth().height(1.dp).background(HColor.line))
                ListRow(it)
            }
        }
    }
}

@Composable
private fun ListRow(item: ListItem) {
    val context = LocalContext.current
    // Only a safe url makes the row a link; otherwise the row renders without one.
    val safe = safeUrl(item.url)
    // The clip comes before clickable, so the press ripple follows the rounded corners. Because
    // clickable sits before the height and padding modifiers, the padded area is tappable too.
    val rowModifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(HRadius.inner))
        .then(
            if (safe != null) Modifier
                .clickable(role = Role.Button) { openLink(context, safe) }
                .opensOutside()
            else Modifier,
        )
        .heightIn(min = 56.dp) // ≥ 48dp touch target
        .padding(horizontal = 14.dp, vertical = 10.dp)

    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The text column takes all leftover width, which keeps the time and the icon pinned to
        // the row's end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                text = iso(item.title),
                style = hText(rem(1.0f), FontWeight.W600, 1.6f, if (safe != null) HColor.deep else HColor.ink),
            )
            if (item.subtitle != null) {
                Text(faProse(item.subtitle), style = hText(rem(0.85f), FontWeight.W400, 1.6f, HColor.muted))
            }
        }
        // An empty time string is treated the same as a missing one, so no time text is drawn.
        val time = item.time?.takeIf { it.isNotEmpty() }
        if (time != null) {
            // An ISO date is formatted as a date; anything else is shaped as prose.
            val timeText = if (IsoDay.containsMatchIn(time)) fmtDate(time) else faProse(time)
            Text(
                timeText,
                style = hText(rem(0.8f), FontWeight.W400, 1.6f, HColor.muted),
                modifier = Modifier.align(Alignment.Top).padding(top = 4.dp),
            )
        }
        // The icon appears exactly when the title uses the link colour, since both depend on the
        // same safe url.
        if (safe != null) {
            HIcon("external-link", tint = HColor.accent, size = 18.dp)
        }
    }
}

/**
 * The pattern is anchored only at the start, so a value that begins with a four-two-two digit date
 * still matches when more text follows it.
 */
private val IsoDay = Regex("^\\d{4}-\\d{2}-\\d{2}")
