package ir.jalvara.kit

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ir.jalvara.core.HColor
import ir.jalvara.core.hText
import ir.jalvara.core.LocalReduceMotion

/**
 * Living, still-beautiful chrome. Everything here is opt-out: under reduce-motion the orb, the
 * ring and the shimmer are static, so the app reads the same way, just still. Animations live
 * in [loop] so that honor is enforced in exactly one place.
 */

/** One place for the "maybe animate" decision so reduce-motion can't be missed. */
@Composable
private fun loop(from: Float, to: Float, ms: Int, easing: Easing, mode: RepeatMode, reduce: Boolean): State<Float> =
    if (reduce) remember { mutableStateOf(from) }
    else
        rememberInfiniteTransition("loop").animateFloat(
            from,
            to,
            infiniteRepeatable(tween(ms, easing = easing), mode),
            label = "v",
        )

/** The signature accent orb: charcoal glass, rim-lit, with one light orbiting it. */
@Composable
fun Orb(modifier: Modifier = Modifier, size: Dp = 34.dp) {
    val reduce = LocalReduceMotion.current
    val spin =
        loop(0f, 360f, 5000, LinearEasing, RepeatMode.Restart, reduce)
    val breathe = loop(1f, 1.07f, 1600, FastOutSlowInEasing, RepeatMode.Reverse, reduce)
    Box(
        modifier
            .size(size)
            .graphicsLayer {
                // Scaling is set in the layer block, so each breathing frame only updates the
                // layer, and the shadow and clip scale with it. Under reduce-motion the value
                // stays 1.
                scaleX = breathe.value
                scaleY = breathe.value
            }.shadow(
                6.dp,
                CircleShape,
                ambientColor = HColor.ink.copy(alpha = .2f),
                spotColor = HColor.ink.copy(alpha = .6f),
            ).clip(CircleShape)
            .background(HColor.orbInk)
            .drawWithContent {
                // Content is drawn first so the rim and crescent sit on top of the spinning light.
                drawContent()
                // Rim light + a faint specular crescent, so the orb reads as a lens,
                // not a solid emoji.
                val width = this.size.width
                val spot = Offset(width * .34f, this.size.height * .28f)
                // The gradient turns transparent at 0.55 of this radius, about 0.54 of the width
                // from spot.
                val radius = width * .977f
                drawCircle(
                    Brush.radialGradient(
                        0f to Color.White.copy(.95f),
                        .26f to Color.White.copy(.35f),
                        .55f to Color.Transparent,
                        center = spot,
                        radius = radius,
                    ),
                    radius,
                    spot,
                )
                // The radius is inset by half the 1 dp stroke so the whole rim stays inside the
                // circle clip.
                drawCircle(
                    Color.White.copy(.35f),
                    radius = width / 2 - .5.dp.toPx(),
                    style =
                        Stroke(
                            1.dp.toPx(),
                        ),
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // requiredSize lets this layer exceed the orb's bounds. A 1.5× square spun about its
        // centre always covers the inscribed circle, and the unbounded blur keeps its edges from
        // fading inside the visible area. The parent's circle clip trims the overflow.
        Box(
            Modifier
                .requiredSize(size * 1.5f)
                .graphicsLayer { rotationZ = spin.value }
                .blur(5.dp, BlurredEdgeTreatment.Unbounded)
                .drawBehind {
                    // The colour is uniform except for a band peaking at 0.72 of the turn;
                    // rotating it reads as one orbiting light.
                    drawRect(
                        Brush.sweepGradient(
                            0f to HColor.orbInk,
                            .5f to HColor.orbInk,
                            .72f to HColor.glint,
                            .92f to HColor.orbInk,
                            1f to HColor.orbInk,
                            center = center,
                        ),
                    )
                },
        )
    }
}

/** A card that can show a slow, moving glow ring around it while it's busy. */
@Composable
fun Ringed(
    active: Boolean,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(28.dp),
    content: @Composable () -> Unit,
) {
    val reduce = LocalReduceMotion.current
    val spin =
        if (active) loop(0f, 360f, 4000, LinearEasing, RepeatMode.Restart, reduce) else remember { mutableStateOf(0f) }
    val ring = HColor.ink.copy(alpha = 0.1f)
    Box(
        modifier
            .shadow(
                12.dp,
                shape,
                ambientColor = HColor.ink.copy(alpha = .2f),
                spotColor = HColor.ink.copy(alpha = .5f),
            ).clip(shape)
            .background(HColor.ink.copy(alpha = 0.12f))
            .drawBehind {
                // When inactive, only the 12% ink background shows.
                if (!active) return@drawBehind
                // The square side is 1.6× the card width, e.g. 480 px for a 300 px card.
                val size = this.size.width * 1.6f
                // Draw a rotated square behind the content; the padding leaves its edge visible as the rim.
                withTransform({ rotate(spin.value, center) }) {
                    drawRect(
                        Brush.sweepGradient(
                            0f to ring,
                            .55f to ring,
                            .78f to HColor.glint,
                            .96f to ring,
                            1f to ring,
                            center = center,
                        ),
                        topLeft = Offset(center.x - size / 2, center.y - size / 2),
                        size = Size(size, size),
                    )
                }
            }.padding(1.5.dp),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/** Wordmark shimmer: a sheen sweeps the ink, repeating every few seconds. */
@Composable
fun ShimmerText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = hText(),
) {
    val reduce = LocalReduceMotion.current
    var width by remember { mutableStateOf(0) }
    val sweep =
        loop(-2.25f, 2.25f, 2600, LinearEasing, RepeatMode.Restart, reduce)
    val ink = HColor.ink
    val highlight = HColor.shimmer
    val brush: Brush =
        if (reduce || width == 0) {
            SolidColor(ink)
        } else {
            // The sweep range overshoots the text, so the sheen sits off-text for most of the
            // cycle and reads as a periodic flash on the wordmark, not a moving overlay.
            val start = sweep.value * width
            val end = start + width * 2.5f
            Brush.horizontalGradient(
                0f to ink,
                .35f to ink,
                .45f to highlight,
                .55f to highlight,
                .65f to ink,
                1f to ink,
                startX = start,
                endX = end,
            )
        }
    // Every frame reads sweep.value in composition, so the text recomposes for as long as the
    // shimmer runs.
    BasicText(
        text = text,
        modifier = modifier.onSizeChanged { width = it.width },
        style = style.copy(brush = brush),
    )
}

/** A question-mark glyph drawn as a vector path, so the mark is crisp at every size. */
private val QUESTION_MARK: Path by lazy {
    // The path is parsed once on first use and shared by every mark drawn.
    PathParser()
        .parsePathString(
            "M14.9 8.6a3.1 3.1 0 0 0-6 1.1c0 2.1 3.1 3 3.1 4.4" +
                "M12 17.6h.01",
        ).toPath()
}

/**
 * Rounded tile outline in a 64-unit box; the bottom-right corner is tighter than the others.
 */
private val TILE: Path by lazy {
    PathParser()
        .parsePathString(
            "M19 0H45A19 19 0 0 1 64 19V58A6 6 0 0 1 58 64H19A19 19 0 0 1 0 45V19A19 19 0 0 1 19 0Z",
        ).toPath()
}

/** Strokes the glyph centred near ([x], [y]), scaled so [k] spans 15 glyph units; [extra]
 * widens the stroke. */
private fun DrawScope.drawScaledIcon(
    x: Float,
    y: Float,
    k: Float,
    brush: Brush,
    extra: Float = 0f,
    alpha: Float = 1f,
) {
    // Translate and scale also act on the stroke, so its 3.3-unit width grows by u as well.
    val u = k / 15f
    // Scale is applied inside the translated space, so glyph point (12, 12.4) lands exactly on (x,
    // y). With k = 44, u ≈ 2.933, so x = 32 and y = 35 translate by about (-3.2, -1.37).
    withTransform({
        translate(x - 12f * u, y - 12.4f * u)
        scale(u, u, Offset.Zero)
    }) {
        drawPath(
            QUESTION_MARK,
            brush,
            style = Stroke(3.3f + extra, cap = StrokeCap.Round, join = StrokeJoin.Round),
            alpha = alpha,
        )
    }
}

@Composable
fun Mark(
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
) {
    // Small marks skip the top sheen and the glyph shadow, and use a thicker rim.
    val mini = size <= 26.dp
    Canvas(modifier.size(size)) {
        // The mark is drawn in a 64-unit box scaled to the canvas.
        val scaleFactor = this.size.width / 64f
        withTransform({ scale(scaleFactor, scaleFactor, Offset.Zero) }) {
            // One hue, 285, darkening in three steps from 0.36 to 0.16 lightness.
            val nightA = HColor.oklch(.36f, .03f, 285f)
            val nightB = HColor.oklch(.24f, .02f, 285f)
            val nightC = HColor.oklch(.16f, .02f, 285f)
            // Tile: neutral slate gradient
            drawPath(
                TILE,
                Brush.linearGradient(
                    0f to nightA,
                    .5f to nightB,
                    1f to nightC,
                    start = Offset(19.2f, 0f),
                    end = Offset(44.8f, 64f),
                ),
            )
            // Top reflection + rim, clipped to the tile; the reflection is skipped on small marks
            withTransform({ clipPath(TILE, ClipOp.Intersect) }) {
                if (!mini) {
                    // The sheen's centre sits above and left of the tile, so only the falling edge
                    // of the glow shows.
                    val spot = Offset(-7.8f, -24f)
                    // Elliptical top sheen: squash Y so the highlight is an oval
                    // that fades out before the bottom of the tile.
                    withTransform({ scale(1f, .6521739f, spot) }) {
                        drawCircle(
                            Brush.radialGradient(
                                0f to Color.White.copy(.32f),
                                0.6f to Color.White.copy(0f),
                                center = spot,
                                radius = 82.8f,
                            ),
                            82.8f,
                            spot,
                        )
                    }
                }
                // The stroke is centred on the outline and clipped to the tile, so only its inner
                // half shows: 1.5 units on small marks and 1.2 otherwise.
                drawPath(
                    TILE,
                    Brush.linearGradient(
                        0f to Color.White.copy(.95f),
                        .4f to Color.White.copy(.12f),
                        .62f to Color.White.copy(0f),
                        1f to Color.White.copy(.45f),
                        start = Offset(0f, 0f),
                        end = Offset(64f, 64f),
                    ),
                    style = Stroke(if (mini) 3f else 2.4f),
                )
            }
            // Glyph shadow, skipped on small marks
            if (!mini) {
                // The shadow is the same glyph drawn 1.8 tile units lower, in translucent black.
                drawScaledIcon(32f, 36.8f, 44f, SolidColor(Color.Black), alpha = 0.32f)
            }
            // startY and endY are in glyph units because the brush is drawn inside the glyph
            // transform.
            drawScaledIcon(
                32f,
                35f,
                44f,
                Brush.verticalGradient(
                    0f to HColor.oklch(.93f, .1f, 88f),
                    1f to HColor.oklch(.76f, .16f, 74f),
                    startY = 6.05f,
                    endY = 17.6f,
                ),
            )
            if (!mini) {
                // Thin white highlight on the glyph, nudged up and left.
                withTransform({
                    // This offset is in tile units. The highlight's stroke is 3.3 − 2.2 = 1.1
                    // glyph units wide.
                    translate(-.4f, -.6f)
                }) {
                    drawScaledIcon(
                        32f,
                        35f,
                        44f,
                        SolidColor(Color.White),
                        extra = -2.2f,
                        alpha = 0.6f,
                    )
                }
            }
        }
    }
}
