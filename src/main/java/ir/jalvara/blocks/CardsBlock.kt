/*
 * Renders a cards block as a titled column of cards for the leading items, followed by a table of
 * the remaining items. Each card is built from an optional image frame, a body of text rows and a
 * price row with an outbound link. The block kind and the item's position decide whether a card
 * uses the wide column layout or the thumbnail row. A per-item remembered flag records image load
 * failure, and once set it hides the image on the next composition. Ticket cards never show an
 * image and draw a departure–arrival route line instead.
 */
package ir.jalvara.blocks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import ir.jalvara.core.CardItem
import ir.jalvara.core.CardKind
import ir.jalvara.core.CardsBlock
import ir.jalvara.core.Chip
import ir.jalvara.core.Fmt
import ir.jalvara.core.HColor
import ir.jalvara.core.HRadius
import ir.jalvara.core.Tone
import ir.jalvara.core.faProse
import ir.jalvara.core.fmtNumber
import ir.jalvara.core.fmtToman
import ir.jalvara.core.faDigits
import ir.jalvara.core.safeUrl
import ir.jalvara.core.openLink
import ir.jalvara.core.HIcon
import ir.jalvara.core.hText
import ir.jalvara.core.paper

import kotlinx.serialization.json.JsonPrimitive

//
//  Cards block: the leading items render as cards, and items past the third
//  are listed in a table beneath the cards.
//

private val WarnBg = HColor.oklch(0.95f, 0.04f, 80f)
/**
 * WarnBg and WarnFg are used only by ChipPill, for chips whose tone is Warn.
 */
private val WarnFg = HColor.oklch(0.42f, 0.08f, 65f)

/**
 * Doctor cards get a clock icon beside their when text, and every other kind gets a calendar.
 * Ticket cards never reach this, because Body skips the when row for them.
 */
private fun whenIcon(kind: CardKind) = if (kind == CardKind.Doctor) "clock" else "calendar-days"

@Composable
fun CardsView(block: CardsBlock, modifier: Modifier = Modifier) {
    // The slice is remembered per block, so it and the table model built from it are recomputed
    // only when the block instance changes.
    val rest = remember(block) { block.items.drop(TOP) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(20.dp)) {
        BlockSection(block.title) {
            // Row kinds get tighter 8dp spacing because most of their cards are short thumbnail
            // rows.
            Column(verticalArrangement = Arrangement.spacedBy(if (block.kind in ROW_KINDS) 8.dp else 12.dp)) {
                // Only index 0 is passed as large. For row kinds this is the single card that
                // keeps the wide frame.
                topItems(block).forEachIndexed { index, item -> Card(item, block.kind, large = index == 0) }
            }
        }
        if (rest.isNotEmpty()) {
            TableView(remember(block) { restTable(block, rest) })
        }
    }
}

@Composable
private fun Card(item: CardItem, kind: CardKind, large: Boolean) {
    val context = LocalContext.current
    // The flag is keyed by item, so a different item starts with failed set to false. Media's
    // onError sets it to true, which recomposes the card with hasImage false.
    var imageFailed by remember(item) { mutableStateOf(false) }
    val image = safeUrl(item.image)
    val isTicket = kind == CardKind.Ticket
    val compact = kind in COMPACT
    // Items after the first of a row kind lay out as a row with a small square
    // thumbnail; the first keeps the full-width wide frame.
    val rowLayout = !large && kind in ROW_KINDS
    // Tickets and compact kinds never show an image, even when the URL passes safeUrl.
    val hasImage = image != null && !imageFailed && !isTicket && !compact
    val shape = RoundedCornerShape(HRadius.block)

    // Order matters here. The clip comes before clickable, so the press indication stays inside
    // the rounded shape. The padding is added after clickable, so the padded edge is still part of
    // the touch area.
    var container = Modifier
        .fillMaxWidth()
        .paper(shape)
        .clip(shape)
    // The card becomes clickable only when safeUrl returns non-null for the item's URL. Otherwise
    // it is a plain surface.
    safeUrl(item.url)?.let {
        container = container.clickable(role = Role.Button) { openLink(context, item.url) }.opensOutside()
    }
    container = container.padding(8.dp)

    // Both layouts share one Body call, and each passes its own modifier. The row passes
    // weight(1f), so the text fills whatever width the 88dp thumbnail leaves.
    val body: @Composable (Modifier) -> Unit = { Body(item, kind, rowLayout, compact, hasImage, it) }

    if (rowLayout) {
        Row(container, verticalAlignment = Alignment.Top) {
            if (hasImage) {
                // The square thumbnail gets a null badge, so no badge is drawn over it.
                Media(image, null, Modifier.width(88.dp).aspectRatio(1f), 18.dp) { imageFailed = true }
            }
            body(Modifier.weight(1f))
        }
    } else {
        Column(container, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (hasImage) {
                // The wide frame has a 1.6:1 aspect ratio and overlays item.badge. Body then drops
                // its own copy of the badge because withMedia is true.
                Media(image, item.badge, Modifier.fillMaxWidth().aspectRatio(1.6f), HRadius.inner) { imageFailed = true }
            }
            // A failed image yields no placeholder and no box: a broken picture
            // collapses to nothing instead of breaking the card's shape.
            body(Modifier)
        }
    }
}

@Composable
private fun Media(image: String?, badge: String?, modifier: Modifier, radius: Dp, onError: () -> Unit) {
    // The sunk background shows while the image loads and wherever the crop leaves no pixels.
    // TopStart alignment places the badge in the corner.
    Box(modifier.clip(RoundedCornerShape(radius)).background(HColor.sunk), contentAlignment = Alignment.TopStart) {
        AsyncImage(
            model = image,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            onError = { onError() },
        )
        badge?.let { Badge(faProse(it), Modifier.align(Alignment.TopStart).padding(8.dp)) }
    }
}

@Composable
private fun Badge(text: String, modifier: Modifier = Modifier) {
    Text(
        text, modifier
            .background(HColor.saffronBg, CircleShape)
            .padding(horizontal = 10.dp, vertical = 1.dp),
        style = hText(rem(0.875f), FontWeight.W700, 1.6f, HColor.saffronInk),
    )
}

@Composable
private fun Body(item: CardItem, kind: CardKind, thumb: Boolean, compact: Boolean, withMedia: Boolean, modifier: Modifier) {
    val isTicket = kind == CardKind.Ticket
    // Inset and gap depend on the layout. A compact card gets 14dp inset and 3dp gap, a thumbnail
    // row gets 12dp and 3dp, and a wide card gets 10dp and 8dp.
    val inset = if (compact) 14.dp else if (thumb) 12.dp else 10.dp
    val gap = if (compact || thumb) 3.dp else 8.dp
    val pad = Modifier.padding(horizontal = inset)
    Column(
        modifier.then(if (compact || thumb) Modifier.padding(vertical = 10.dp) else Modifier.padding(top = 8.dp, bottom = 2.dp)),
        verticalArrangement = Arrangement.spacedBy(gap),
    ) {
        // The badge appears in the body only when no image frame is carrying it.
        val kindBadge = if (!withMedia) item.badge else null
        // The FlowRow is skipped entirely when there is neither a store nor a badge. An empty
        // child would otherwise still take a spacedBy gap in the column.
        if (item.store != null || kindBadge != null) {
            FlowRow(
                pad, horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                item.store?.let {
                    Row(
                        Modifier.background(HColor.wash, CircleShape).padding(horizontal = 10.dp, vertical = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The same pill names the seller, with a ticket icon for ticket cards and
                        // a store icon for the rest.
                        HIcon(if (isTicket) "ticket" else "store", size = 13.dp, tint = HColor.deep)
                        Text(iso(it), style = hText(rem(0.875f), FontWeight.W600, 1.7f, HColor.deep))
                    }
                }
                kindBadge?.let { Badge(faProse(it)) }
            }
        }

        // Route returns without drawing anything when both the departure and arrival times are
        // missing.
        if (isTicket) Route(item, pad)

        Text(
            iso(item.title), pad, maxLines = 2, overflow = TextOverflow.Ellipsis,
            style = hText(rem(1.0f), FontWeight.W600, 1.55f, HColor.ink),
        )

        // Subtitles are dropped in thumbnail rows to keep them short.
        if (item.subtitle != null && !thumb) {
            Text(
                faProse(item.subtitle), pad,
                style = hText(rem(0.85f), FontWeight.W400, 1.55f, HColor.muted),
            )
        }

        if (item.`when` != null && !isTicket) {
            Row(
                pad.then(Modifier.background(HColor.sunk, CircleShape).padding(horizontal = 10.dp, vertical = 4.dp)),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HIcon(whenIcon(kind), size = 16.dp, tint = HColor.accent)
                Text(faProse(item.`when`), style = hText(rem(0.88f), FontWeight.W600, 1.5f, HColor.ink))
            }
        }

        // The rating is formatted once and reused both as the visible text and inside the spoken
        // description.
        item.rating?.let { rating ->
            val value = fmtNumber(rating)
            Row(
                pad.semantics { contentDescription = "$value از ۵" },
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HIcon("star", size = 14.dp, tint = HColor.saffronInk)
                Text(value, style = hText(rem(0.85f), FontWeight.W600, 1.6f, HColor.saffronInk))
            }
        }

        if (item.meta != null) {
            Text(faProse(item.meta), pad, style = hText(rem(0.82f), FontWeight.W400, 1.6f, HColor.muted))
        }

        if (item.chips.isNotEmpty()) {
            FlowRow(pad, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                item.chips.forEach { ChipPill(it) }
            }
        }

        // Wide cards pass no horizontal inset because PriceRow draws its own padded box for them.
        PriceRow(item, thumb, compact, if (thumb || compact) pad else Modifier)
    }
}

@Composable
private fun ChipPill(chip: Chip) {
    // A chip with no tone is styled as Info.
    val (bg, fg) = when (chip.tone ?: Tone.Info) {
        Tone.Good -> HColor.upBg to HColor.up
        Tone.Warn -> WarnBg to WarnFg
        Tone.Info -> HColor.sunk to HColor.muted
    }
    Text(
        faProse(chip.text),
        Modifier.background(bg, CircleShape).padding(horizontal = 10.dp, vertical = 1.dp),
        style = hText(rem(0.875f), FontWeight.W600, 1.8f, fg),
    )
}

@Composable
private fun PriceRow(item: CardItem, thumb: Boolean, compact: Boolean, modifier: Modifier) {
    val link = safeUrl(item.url) != null
    // With neither price present, only the link is drawn, aligned to the end. The early return
    // means no empty grey price box appears.
    if (item.price == null && item.oldPrice == null) {
        if (link) {
            Box(modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) { GoLink(item, thumb) }
        }
        return
    }
    // The grey rounded box is used only outside thumbnail rows. In rows the prices sit directly on
    // the card.
    val box = if (!thumb) {
        Modifier.background(HColor.sunk, RoundedCornerShape(HRadius.inner)).padding(horizontal = 14.dp, vertical = 10.dp)
    } else {
        Modifier
    }
    FlowRow(
        modifier.fillMaxWidth().then(box),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        item.price?.let {
            WithText(rem(if (thumb) 1.05f else 1.2f), 700, lineHeight = 1.6f) {
                // The price is wrapped in a JsonPrimitive so it goes through the shared Money
                // renderer with the Toman format.
                Money(JsonPrimitive(it), Fmt.Toman)
            }
        }
        item.oldPrice?.let { old ->
            val formatted = fmtToman(old)
            // The old price is struck through visually. Its semantics description adds a label, so
            // a screen reader announces it as the previous price rather than as a second price.
            Text(
                iso(formatted), Modifier.semantics { contentDescription = "قیمت قبلی: $formatted" },
                style = hText(rem(0.88f), FontWeight.W400, 1.6f, HColor.faint).copy(textDecoration = TextDecoration.LineThrough),
            )
        }
        if (link) {
            // The weighted spacer pushes the link to the end when it fits on the same line as the
            // prices. If FlowRow wraps, the link starts a new line.
            Spacer(Modifier.weight(1f))
            GoLink(item, thumb)
        }
    }
}

@Composable
private fun GoLink(item: CardItem, thumb: Boolean) {
    // In thumbnail rows the link is an icon only, at least 32dp tall. Wide cards get a dark pill
    // at least 40dp tall with a text label.
    val modifier = if (thumb) {
        Modifier.heightIn(min = 32.dp).padding(horizontal = 8.dp)
    } else {
        Modifier.heightIn(min = 40.dp).background(HColor.ink, CircleShape).padding(horizontal = 16.dp)
    }
    val tint = if (thumb) HColor.accent else Color.White
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        if (!thumb) {
            // The label names the store when there is one and uses a generic site label otherwise.
            val label = item.store?.let { "دیدن در ${iso(it)}" } ?: "دیدن در سایت"
            Text(label, style = hText(rem(0.88f), FontWeight.W600, 1.5f, tint))
        }
        HIcon("external-link", size = 16.dp, tint = tint)
    }
}

@Composable
private fun Route(item: CardItem, modifier: Modifier) {
    if (item.depart == null && item.arrive == null) return
    Row(
        modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A missing time shows a dash, so the row keeps its shape when only one end is known.
        // softWrap false keeps each time on a single line.
        Text(
            iso(faDigits(item.depart ?: "—")), softWrap = false,
            style = hText(rem(1.6f), FontWeight.W700, 1.3f, HColor.ink),
        )
        // The middle section takes all the width left between the two times but never shrinks
        // below 40dp.
        Box(Modifier.weight(1f).defaultMinSize(minWidth = 40.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxWidth().heightIn(min = 2.dp)) {
                // The dashed line is drawn at half the canvas height, with 5dp dashes and 4dp
                // gaps.
                val y = size.height / 2f
                drawLine(
                    HColor.ink.copy(alpha = 0.28f), Offset(0f, y), Offset(size.width, y),
                    strokeWidth = 1.5.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx()), 0f),
                )
            }
            item.duration?.let {
                val text = faProse(it)
                // The duration label has a paper background, which hides the dashed line behind it
                // so the text appears to sit in a break in the line.
                Text(
                    text, Modifier
                        .background(HColor.paper)
                        .padding(horizontal = 8.dp)
                        .semantics { contentDescription = "مدت $text" },
                    style = hText(rem(0.78f), FontWeight.W500, 1.5f, HColor.muted).copy(textAlign = TextAlign.Center),
                )
            }
        }
        Text(
            iso(faDigits(item.arrive ?: "—")), softWrap = false,
            style = hText(rem(1.6f), FontWeight.W700, 1.3f, HColor.ink),
        )
    }
}
