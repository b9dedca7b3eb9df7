/*
 * Draws the progress UI for one chat turn: a live working card, shimmering placeholder cards, and
 * a collapsible trail of finished steps. Every animation comes from rememberLoop, a State that
 * climbs from 0 to 1 and restarts, or stays at 0 when reduce motion is on. The bar, pills and
 * skeletons read that State only inside drawBehind or graphicsLayer, so each frame redraws or
 * re-transforms without recomposing the layout. WorkingCard and Trail both read the Turn, and keep
 * their local state keyed to turn.id so that a new turn starts fresh.
 */
package ir.jalvara.chat

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.jalvara.core.Copy
import ir.jalvara.core.HColor
import ir.jalvara.core.HIcon
import ir.jalvara.core.LocalReduceMotion
import ir.jalvara.core.StepStatus
import ir.jalvara.core.Turn
import ir.jalvara.core.hText
import ir.jalvara.kit.LinkButton
import ir.jalvara.kit.Orb
import ir.jalvara.kit.Ringed
import ir.jalvara.kit.ShimmerText

import kotlinx.coroutines.delay

// Live and summarized progress views.
// Motion respects the reduce-motion setting (the loop value holds at rest).

@Composable
private fun rememberLoop(durationMillis: Int): State<Float> {
    // With reduce motion on, the state holds at 0, so each consumer draws its first frame and
    // stays still.
    val reduce = LocalReduceMotion.current
    if (reduce) return remember { mutableStateOf(0f) }
    val transition = rememberInfiniteTransition(label = "loop")
    // One cycle runs linearly from 0 to 1 in durationMillis, then jumps back to 0 and repeats.
    return transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis, easing = LinearEasing)),
        label = "v",
    )
}

/**
 * Shows the running turn: the current status line, a read count or ETA, a cancel link, an animated
 * bar, one pill per site and a delayed slow note; onStop runs only from the cancel link.
 */
@Composable
fun WorkingCard(turn: Turn, onStop: () -> Unit) {
    val status = currentLine(turn)
    val sites = siteStates(turn)
    val reads = readCount(sites)

    // Re-checks once a second until the slow note should show.
    val slow = remember(turn.id) { mutableStateOf(showSlow(System.currentTimeMillis(), turn.startedAt)) }
    // Keyed on turn.id and startedAt, so a new turn restarts the poll; the loop ends once slow
    // turns true, so no ticks remain after the note appears.
    LaunchedEffect(turn.id, turn.startedAt) {
        while (!slow.value) {
            delay(1_000)
            slow.value = showSlow(System.currentTimeMillis(), turn.startedAt)
        }
    }

    Ringed(active = true, modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.9f), RoundedCornerShape(26.5.dp))
                .padding(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                Orb()
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    ShimmerText(text = status, style = hText(16.sp, FontWeight.W600, 1.55f))
                    // For example, reads = 3 shows Copy.progress.read(3); with reads = 0 the ETA
                    // copy shows instead.
                    BasicText(
                        text = if (reads > 0) Copy.progress.read(reads)
                        else Copy.eta,
                        style = hText(14.sp, color = HColor.muted),
                    )
                }
                LinkButton(Copy.cancel, onClick = onStop)
            }

            IndeterminateBar()

            // The FlowRow is left out when sites is empty, because the Column's 14dp spacing would
            // still add a gap for an empty child.
            if (sites.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    sites.forEach { SitePillView(it) }
                }
            }

            if (slow.value) {
                BasicText(
                    text = Copy.progress.slow,
                    style = hText(14.sp, color = HColor.muted),
                )
            }
        }
    }
}

/**
 * Loops every 1.4s; the moving segment is clipped to the rounded track.
 */
@Composable
private fun IndeterminateBar() {
    val x = rememberLoop(1400)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(CircleShape)
            .background(HColor.oklch(0.93f, 0.008f, 285f))
            .drawBehind {
                val w = size.width * 0.4f
                val travel = size.width * 1.08f
                // For width W, the segment is 0.4W wide and its left edge moves from 1.08W at t=0
                // to -0.52W at t=1, so it enters at the right edge and leaves at the left; at
                // t=0.5 it spans 0.28W to 0.68W. Under reduce motion it sits at 1.08W, fully
                // clipped, so only the track shows.
                val translate = lerp(travel, -size.width * 0.52f, x.value)
                // The gradient's ends follow translate, so the colour ramp moves with the segment
                // instead of staying fixed to the track.
                val brush = Brush.horizontalGradient(
                    colors = listOf(
                        HColor.oklch(0.70f, 0.14f, 68f),
                        HColor.oklch(0.84f, 0.14f, 85f),
                    ),
                    startX = translate,
                    endX = translate + w,
                )
                drawRect(brush, topLeft = Offset(translate, 0f), size = Size(w, size.height))
            },
    )
}

/**
 * Each pill owns a 1s loop that matters only while the step is in Start state, when its icon spins
 * one full turn per cycle.
 */
@Composable
private fun SitePillView(p: SitePill) {
    val spin = rememberLoop(1000)
    val (bg, fg) = when (p.status) {
        StepStatus.Done -> HColor.upBg to HColor.ink
        StepStatus.Error -> HColor.sunk to HColor.faint
        StepStatus.Start -> HColor.sunk to HColor.muted
    }
    // Done pills tint the icon with HColor.up while their text stays ink.
    val iconColor = if (p.status == StepStatus.Done) HColor.up else fg
    val spinMod = if (p.status == StepStatus.Start) Modifier.graphicsLayer { rotationZ = spin.value * 360f } else Modifier
    // clearAndSetSemantics replaces the icon and text with a single description, so a screen
    // reader reads each pill once as site plus status word.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(bg)
            .clearAndSetSemantics { contentDescription = "${p.site} (${statusWord(p.status)})" }
            .padding(start = 12.dp, top = 4.dp, end = 10.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HIcon(statusIcon(p.status), size = 15.dp, tint = iconColor, modifier = spinMod)
        BasicText(text = iso(p.site), style = hText(14.sp, FontWeight.W600, 1.5f, color = fg))
    }
}

/** Three shimmering placeholder cards, hidden from accessibility services. */
@Composable
fun Skeletons() {
    // One loop drives all twelve bars, so the shimmer runs in step across every card.
    val x = rememberLoop(1600)
    Column(
        modifier = Modifier.fillMaxWidth().clearAndSetSemantics { },
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each card stands in for a result: an image block with a 1.6 aspect ratio, two text lines
        // at 38% and 78% of the width, and a 44dp block.
        repeat(3) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White.copy(alpha = 0.7f), RoundedCornerShape(26.dp))
                    .border(1.dp, HColor.ink.copy(alpha = 0.05f), RoundedCornerShape(26.dp))
                    .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Bar(x, modifier = Modifier.fillMaxWidth().aspectRatio(1.6f), shape = RoundedCornerShape(20.dp))
                Bar(x, modifier = Modifier.padding(horizontal = 10.dp).fillMaxWidth(0.38f).height(14.dp), shape = CircleShape)
                Bar(x, modifier = Modifier.padding(horizontal = 10.dp).fillMaxWidth(0.78f).height(16.dp), shape = CircleShape)
                Bar(x, modifier = Modifier.fillMaxWidth().height(44.dp), shape = RoundedCornerShape(18.dp))
            }
        }
    }
}

/**
 * Draws the shared shimmer onto one placeholder shape.
 */
@Composable
private fun Bar(x: State<Float>, modifier: Modifier, shape: Shape) {
    val base = HColor.oklch(0.95f, 0.006f, 285f)
    val hi = HColor.oklch(0.99f, 0.003f, 285f)
    Box(
        modifier = modifier
            .clip(shape)
            .drawBehind {
                // The gradient is 3W wide and moves from -3W to +3W over a cycle, with its
                // highlight peak 1.5W from its start. At t=1/3, translate = -W and the peak sits
                // at 0.5W, mid-bar. The peak crosses the bar only for t between 0.25 and about
                // 0.42; for the rest of the cycle, and at t=0 under reduce motion, the clamped
                // edges fill the bar with the base colour.
                val translate = lerp(-3f, 3f, x.value) * size.width
                drawRect(
                    brush = Brush.horizontalGradient(
                        colorStops = arrayOf(0f to base, 0.3f to base, 0.5f to hi, 0.7f to base, 1f to base),
                        startX = translate,
                        endX = translate + size.width * 3,
                    ),
                )
            },
    )
}

/** Expandable list of what has been done; starts collapsed. */
@Composable
fun Trail(turn: Turn) {
    // Nothing is drawn for a turn with no progress steps.
    if (turn.progress.isEmpty()) return
    // Keyed to turn.id, so each new turn starts collapsed.
    val open = remember(turn.id) { mutableStateOf(false) }
    Column {
        // The header keeps a 48dp minimum height as a touch target; each tap flips open.
        Row(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clip(CircleShape)
                .clickable(role = Role.Button) { open.value = !open.value }
                .padding(end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            BasicText(text = Copy.progress.trail, style = hText(14.4.sp, FontWeight.W600, 1.5f, color = HColor.muted))
            // The chevron turns 180 degrees while open, through graphicsLayer, without a layout
            // change.
            HIcon(
                "chevron-down",
                size = 16.dp,
                tint = HColor.muted,
                modifier = Modifier.graphicsLayer { rotationZ = if (open.value) 180f else 0f },
            )
        }
        if (open.value) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(bottom = 6.dp)) {
                // Steps in Start state stand out in bold ink with an accent icon; Done steps are
                // muted and Error steps use the warning colour.
                turn.progress.forEach { item ->
                    val textColor = when (item.status) {
                        StepStatus.Done -> HColor.muted
                        StepStatus.Error -> HColor.warnInk
                        StepStatus.Start -> HColor.ink
                    }
                    val iconColor = when (item.status) {
                        StepStatus.Done -> HColor.up
                        StepStatus.Error -> HColor.warnInk
                        StepStatus.Start -> HColor.accent
                    }
                    val label = pastLabel(item.label, item.status)
                    Row(
                        modifier = Modifier.semantics(mergeDescendants = true) {
                            contentDescription = "$label (${statusWord(item.status)})"
                        },
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        HIcon(statusIcon(item.status), size = 16.dp, tint = iconColor, modifier = Modifier.padding(top = 4.dp))
                        BasicText(
                            text = label,
                            style = hText(15.2.sp, if (item.status == StepStatus.Start) FontWeight.W600 else FontWeight.W400, 1.6f, color = textColor),
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Returns a at t=0 and b at t=1; t is not clamped, so values outside 0..1 extrapolate past a and
 * b.
 */
private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t
