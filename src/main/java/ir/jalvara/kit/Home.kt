/*
 * Builds the home screen as one vertically scrolling column: a greeting, a caller-supplied
 * composer, a grid of topic tiles, an examples card for the selected topic, recent questions,
 * optional debug chips and contact chips. Selection is owned by the caller: tiles report a mode
 * through onPickMode, and the screen derives the selected topic from the mode passed back in.
 * Sample rows, recent chips and debug chips all hand their text to onSend and are disabled while
 * busy. A small non-state holder links a tile click to the next layout pass of the examples card,
 * which then scrolls the page once so the card clears the bottom padding. TopicTile draws each
 * grid cell, and LuggageTile draws a gradient tile for topics without an icon.
 */
package ir.jalvara.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ir.jalvara.core.CONTACT_EMAIL
import ir.jalvara.core.Copy
import ir.jalvara.core.HColor
import ir.jalvara.core.HIcon
import ir.jalvara.core.HTile
import ir.jalvara.core.LocalReduceMotion
import ir.jalvara.core.MORE_TOPICS
import ir.jalvara.core.NO_MODE
import ir.jalvara.core.TOPICS
import ir.jalvara.core.Topic
import ir.jalvara.core.faProse
import ir.jalvara.core.openEmail
import ir.jalvara.core.openLink
import ir.jalvara.core.topicByMode
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.launch

/**
 * Text shown as the first item of the debug chip row, ahead of the chips themselves.
 */
private const val DEBUG_NOTE = "حالت نمایشی: این داده‌ها ساختگی‌اند."
/**
 * Shared 16dp side inset reused by most sections. The recent-questions row skips it so its
 * horizontal scroll can run edge to edge, and applies the same inset as inner padding instead.
 */
private val Side = Modifier.padding(horizontal = 16.dp)

/**
 * Card look for the examples panel. The shadow comes first so it sits outside the fill. The
 * vertical gradient fades from 75% to 50% white, so content behind it shows through more toward
 * the bottom. The edge call then draws over both, using the same shape.
 */
private fun Modifier.panel(shape: RoundedCornerShape): Modifier =
    shadow(
        elevation = 8.dp,
        shape = shape,
        spotColor = HColor.ink.copy(alpha = 0.30f),
        ambientColor = HColor.ink.copy(alpha = 0.10f),
    ).background(
        Brush.verticalGradient(
            listOf(Color.White.copy(alpha = 0.75f), Color.White.copy(alpha = 0.50f)),
        ),
        shape,
    ).edge(shape, 1f, 0f, 0f, 0.08f, 1.dp)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HomeScreen(
    mode: String,
    onPickMode: (String) -> Unit,
    recent: List<String>,
    busy: Boolean,
    onSend: (String) -> Unit,
    onClearRecent: () -> Unit,
    composer: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
    debugChips: List<String> = emptyList(),
) {
    // May be null when no topic matches the current mode. In that case no tile is marked selected
    // and the examples card is not composed.
    val selected = topicByMode(mode)
    // Starts expanded only when the selected topic lives in MORE_TOPICS, so that its tile is
    // visible on first composition. Since remember has no key, later mode changes never re-expand
    // the list.
    var showMore by remember { mutableStateOf(selected != null && selected in MORE_TOPICS) }
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    val reduceMotion = LocalReduceMotion.current
    val density = LocalDensity.current
    // Converted once per composition. The scroll lambda below captures this value, so it reflects
    // the padding at the time the card was composed.
    val bottomInsetPx = with(density) { contentPadding.calculateBottomPadding().toPx() }
    // non-state holder for a pending reveal and the bounds of the scrolling viewport
    val ui = remember {
        object {
            var pending = false
            var viewport: Rect? = null
        }
    }

    // onGloballyPositioned comes before verticalScroll, so it reports the visible viewport rather
    // than the full scrolling content. contentPadding is applied inside the scroll, so it scrolls
    // with the content.
    Column(
        modifier = modifier
            .onGloballyPositioned { ui.viewport = it.boundsInRoot() }
            .verticalScroll(scroll)
            .padding(contentPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Caps the content at 720dp and centres it through the parent's CenterHorizontally on wide
        // screens.
        Column(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxWidth()
                .padding(top = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Side.fillMaxWidth().padding(top = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BasicText(
                    Copy.greeting,
                    modifier = Modifier.semantics { heading() },
                    style = kitText(30.4f, 700, lineHeight = 1.35f).copy(textAlign = TextAlign.Center),
                )
                BasicText(
                    Copy.subline,
                    style = kitText(16.8f, 400, HColor.muted, 1.6f).copy(textAlign = TextAlign.Center),
                )
            }

            // Slot for the caller's input field, placed between the greeting and the topics.
            Box(modifier = Side, contentAlignment = Alignment.TopStart) { composer() }

            Column(
                modifier = Side.padding(top = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BasicText(
                        Copy.topicsTitle,
                        modifier = Modifier.weight(1f).semantics { heading() },
                        style = kitText(16f, 600),
                    )
                    // Toggles between the base and extended topic lists. The label flips with the
                    // state.
                    LinkImpl(
                        if (showMore) Copy.topicsLess else Copy.topicsMore,
                        { showMore = !showMore },
                        Modifier,
                        HColor.ink,
                    )
                }

                // When the list is collapsed while a MORE_TOPICS entry is selected, that tile is
                // hidden. Its examples card still shows, because the card depends only on
                // selected.
                val topics = if (showMore) TOPICS + MORE_TOPICS else TOPICS
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Lays the tiles out four per row. For example, 10 topics give rows of 4, 4
                    // and 2, and the last row gets two spacers below.
                    topics.chunked(4).forEach { row ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            row.forEach { topic ->
                                val isSelected = topic == selected
                                // Each tile takes an equal weight share, so every tile is a
                                // quarter of the row width regardless of its label length.
                                TopicTile(
                                    topic = topic,
                                    selected = isSelected,
                                    modifier = Modifier.weight(1f),
                                ) {
                                    // Only picking a topic that was not selected requests a reveal
                                    // scroll. Deselecting removes the card, so there is nothing to
                                    // reveal, and leaving pending false stops a stale scroll
                                    // later.
                                    ui.pending = !isSelected
                                    // selected topic becomes hamechi (toggle off)
                                    onPickMode(if (isSelected) NO_MODE else topic.mode)
                                }
                            }
                            // pad short rows only — full rows carry no invisible slot
                            repeat(4 - row.size) { Spacer(modifier = Modifier.weight(1f)) }
                        }
                    }
                }

                // examples for the selected topic — shown only while a topic is on
                if (selected != null) {
                    // Keyed by topic id, so switching topics composes a fresh card instead of
                    // reusing the previous topic's layout and callbacks.
                    key(selected.id) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .panel(RoundedCornerShape(24.dp))
                                .padding(10.dp)
                                .onGloballyPositioned { coords ->
                                    // after a topic pick, scroll once so the whole card is visible
                                    if (!ui.pending) return@onGloballyPositioned
                                    // Cleared before any early return, so a single click yields at
                                    // most one scroll attempt even if the viewport is still
                                    // unknown.
                                    ui.pending = false
                                    val view = ui.viewport ?: return@onGloballyPositioned
                                    val cardBottom = coords.boundsInRoot().bottom
                                    // Pixels by which the card's bottom plus a 16dp gap overshoots
                                    // the viewport bottom minus the bottom padding band. For
                                    // example, with cardBottom 1900, a 16dp gap of 44px,
                                    // view.bottom 2000 and a bottom inset of 100, the target is
                                    // 1900 + 44 − 1900 = 44, so the page scrolls 44px. With
                                    // cardBottom 1500 the target is negative and nothing scrolls.
                                    val target = cardBottom + with(density) { 16.dp.toPx() } - (view.bottom - bottomInsetPx)
                                    if (target > 0f) scope.launch {
                                        // Jumps instantly when reduced motion is requested, and
                                        // animates otherwise.
                                        if (reduceMotion) scroll.scrollBy(target) else scroll.animateScrollBy(target)
                                    }
                                },
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            BasicText(
                                Copy.topicAsk,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                style = kitText(13.6f, 600, HColor.muted),
                            )
                            // Each sample row is at least 48dp tall. While busy it is dimmed to
                            // 55% and its click is disabled rather than removed, so the layout
                            // does not shift. The clip comes before clickable so the press
                            // indication follows the rounded shape.
                            selected.samples.forEach { ex ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 48.dp)
                                        .alpha(if (busy) 0.55f else 1f)
                                        .clip(RoundedCornerShape(16.dp))
                                        .clickable(enabled = !busy, role = Role.Button) { onSend(ex) }
                                        .padding(horizontal = 12.dp, vertical = 6.dp),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Leading and trailing icons stay at their natural width. The
                                    // weighted text between them takes the remaining space and
                                    // wraps.
                                    HIcon("sparkles", tint = HColor.ai, size = 17.6f.dp)
                                    BasicText(
                                        faProse(ex),
                                        modifier = Modifier.weight(1f),
                                        style = kitText(16f, 500),
                                    )
                                    HIcon("chevron-left", tint = HColor.muted, size = 17.6f.dp)
                                }
                            }
                        }
                    }
                }
            }

            // recent questions — hidden until the first question exists
            if (recent.isNotEmpty()) {
                // Composed only when at least one recent entry exists. Clearing the list through
                // onClearRecent therefore removes the whole section, header included.
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Side.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BasicText(
                            Copy.recentTitle,
                            modifier = Modifier.weight(1f).semantics { heading() },
                            style = kitText(16f, 600),
                        )
                        // Passes onClearRecent straight through. The screen keeps no copy of
                        // recent and updates only when the caller supplies a new list.
                        LinkImpl(Copy.recentClear, onClearRecent, Modifier, HColor.ink)
                    }
                    // A horizontal scroll keeps all recent chips on one line however many there
                    // are. Its scroll state is remembered here and is separate from the page
                    // scroll.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each chip shows the text passed through faProse, but sends the
                        // unmodified entry.
                        recent.forEach { r ->
                            ChipImpl(faProse(r), { onSend(r) }, Modifier, "clock", !busy, ChipKind.Paper, 300)
                        }
                    }
                }
            }

            // caller-supplied sample questions; the first one is highlighted
            if (debugChips.isNotEmpty()) {
                // FlowRow wraps the note and chips onto as many lines as needed inside a tinted
                // rounded block.
                FlowRow(
                    modifier = Side
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(HColor.saffronBg)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    BasicText(DEBUG_NOTE, style = kitText(14.4f, 600, HColor.saffronInk))
                    // Only index 0 gets the Ink kind, so the first supplied chip stands out from
                    // the Paper-styled rest. Unlike the recent chips, these show the raw text with
                    // no faProse.
                    debugChips.forEachIndexed { i, q ->
                        ChipImpl(
                            q,
                            { onSend(q) },
                            Modifier,
                            null,
                            !busy,
                            if (i == 0) ChipKind.Ink else ChipKind.Paper,
                        )
                    }
                }
            }

            // feedback channels
            val ctx = LocalContext.current
            // Contact section. ctx is read from LocalContext above because the click lambdas run
            // outside composition and cannot read composition locals themselves.
            Column(
                modifier = Side.fillMaxWidth().padding(top = 28.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BasicText(
                    Copy.contactTitle,
                    style = kitText(14.4f, 500, HColor.muted).copy(textAlign = TextAlign.Center),
                )
                // Chips are centred and wrap to a new line when they do not fit.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Each channel chip is emitted only when its target string is non-empty.
                    // Tapping it passes that target and the captured context to openLink.
                    if ("https://telegram.example/contact".isNotEmpty())
                        HChip(Copy.contactTelegram, { openLink(ctx, "https://telegram.example/contact") }, icon = "send")
                    // Unlike the link chips, this one depends on the shared CONTACT_EMAIL value
                    // and opens it through openEmail.
                    if (CONTACT_EMAIL.isNotEmpty())
                        HChip(Copy.contactEmail, { openEmail(ctx, CONTACT_EMAIL) }, icon = "mail")
                    if ("https://linkedin.example/in/contact".isNotEmpty())
                        HChip(Copy.contactLinkedin, { openLink(ctx, "https://linkedin.example/in/contact") }, icon = "linkedin")
                }
            }
            // Closing line of the page, with extra bottom space under the contact chips.
            BasicText(
                Copy.footer,
                modifier = Side.fillMaxWidth().padding(top = 16.dp, bottom = 8.dp),
                style = kitText(13.6f, 400, HColor.faint).copy(textAlign = TextAlign.Center),
            )
        }
    }
}

/**
 * One cell of the topic grid: an icon tile above a centred name. It reports taps through onClick
 * and marks its selected state visually and in semantics.
 */
@Composable
private fun TopicTile(
    topic: Topic,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // One shape instance is shared by the shadow, the edge, the clip and the background, so all
    // four line up.
    val topicShape = RoundedCornerShape(18.dp)
    // Modifier order matters here. The shadow and edge are added before clip so they are not cut
    // off. The background and clickable come after clip so the fill and press indication stay
    // rounded. The padding comes last so the whole tile, padding included, is clickable.
    Column(
        modifier = modifier
            .heightIn(min = 44.dp)
            .then(
                if (selected) {
                    // Only the selected tile gets elevation, an edge and a white fill. Unselected
                    // tiles draw no background of their own.
                    Modifier
                        .shadow(
                            elevation = 8.dp,
                            shape = topicShape,
                            spotColor = HColor.ink.copy(alpha = 0.50f),
                            ambientColor = HColor.ink.copy(alpha = 0.10f),
                        )
                        .edge(topicShape, 0f, 0f, 0f, 1f, 2.dp)
                } else Modifier,
            )
            .clip(topicShape)
            .then(if (selected) Modifier.background(Color.White) else Modifier)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(horizontal = 2.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Falls back to LuggageTile only when the topic has no icon, since the let block yields
        // Unit rather than null whenever it runs.
        topic.icon?.let { HTile(it, size = 56.dp) } ?: LuggageTile()
        BasicText(
            topic.name,
            style = kitText(14f, 600, lineHeight = 1.4f).copy(textAlign = TextAlign.Center),
        )
    }
}

/**
 * A 56dp tile matching the HTile size, with a diagonal gradient and a white luggage icon, used
 * where a topic supplies no icon.
 */
@Composable
private fun LuggageTile() {
    // Three 16dp corners and one 5dp corner. In RoundedCornerShape's argument order the fourth
    // value is the bottom-start corner.
    val shape = RoundedCornerShape(16.dp, 16.dp, 16.dp, 5.dp)
    Box(
        modifier = Modifier
            .size(56.dp)
            .clip(shape)
            .drawBehind {
                // 165° linear gradient spanning the tile
                val rad = Math.toRadians(165.0)
                // The angle is measured clockwise from straight up, with y pointing down. At 165°,
                // dx ≈ 0.259 and dy ≈ 0.966, so the gradient runs mostly top to bottom with a
                // slight drift toward the right.
                val dx = sin(rad).toFloat()
                val dy = -cos(rad).toFloat()
                // Half the gradient length for a square tile, which is width times (dx + dy),
                // halved. Both terms are positive at this angle. For a 56px width, half ≈ 56 ×
                // 1.225 / 2 ≈ 34.3px.
                val half = size.width * (dx + dy) / 2f
                val c = center
                // The start and end points sit symmetrically about the centre along (dx, dy). The
                // first colour stop therefore lands on the top side and the last on the bottom
                // side.
                drawRect(
                    Brush.linearGradient(
                        0.00f to HColor.oklch(0.56f, 0.150f, 160f),
                        0.55f to HColor.oklch(0.42f, 0.150f, 160f),
                        1.00f to HColor.oklch(0.34f, 0.140f, 160f),
                        start = c - Offset(dx, dy) * half,
                        end = c + Offset(dx, dy) * half,
                    )
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // The icon is drawn on top of the gradient, centred by the Box alignment.
        HIcon("luggage", tint = Color.White, size = 26.dp)
    }
}
