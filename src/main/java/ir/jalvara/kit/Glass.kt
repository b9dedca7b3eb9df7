package ir.jalvara.kit

import android.os.Build
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import ir.jalvara.core.HColor

/**
 * True glass: SDK 31+ blurs what is behind the element. Below 31 a translucent tint over
 * the ground colour stands in, and the edge and shadow still carry the effect.
 */
val blurs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

/** The [Outline] as a path in its own size. */
private fun Outline.toPath(): Path = Path().also {
    when (this) {
        is Outline.Rectangle -> it.addRect(rect)
        is Outline.Rounded -> it.addRoundRect(roundRect)
        is Outline.Generic -> it.addPath(path)
    }
}

/**
 * A light edge for glass: a white [ring] just inside the outline, bright slivers along the
 * bottom ([bottom]) and top ([top]) faces, and a dark hairline ([hair], [hairWidth]) drawn
 * just outside the outline.
 */
fun Modifier.edge(
    shape: Shape,
    top: Float = 0.95f,
    bottom: Float = 0.4f,
    ring: Float = 0.35f,
    hair: Float = 0.14f,
    hairWidth: Dp = 0.5.dp,
): Modifier = drawWithCache {
    // Paths are built once per size in the cache, not on every draw.
    val outline = shape.createOutline(size, layoutDirection, this).toPath()
    val half = 1.dp.toPx()
    // This is the outline shifted up by 1dp. Inside the outline but outside this copy leaves a
    // band about 1dp thick along the bottom face.
    val bottomEdge = Path().apply { addPath(outline, Offset(0f, -half)) }
    // This is the outline shifted down by 1dp, which leaves the matching band along the top face.
    val topEdge = Path().apply { addPath(outline, Offset(0f, half)) }
    onDrawWithContent {
        // The inside is drawn first so the edge layers paint over it.
        drawContent() // the inside first
        if (hair > 0f) {
            // A dark hairline along the rim, clipped to the outside of the outline.
            clipPath(outline, ClipOp.Difference) {
                // A stroke is centred on the path and the Difference clip removes its inner half,
                // so double the width leaves [hairWidth] visible. For example, 0.5dp strokes 1dp
                // and shows 0.5dp.
                drawPath(outline, color = HColor.ink.copy(alpha = hair), style = Stroke(width = hairWidth.toPx() * 2))
            }
        }
        clipPath(outline, ClipOp.Intersect) { // only within the shape, from here on
            // The 2dp stroke is centred on the outline, so the Intersect clip keeps a 1dp ring
            // inside.
            if (ring > 0f) drawPath(outline, color = Color.White.copy(alpha = ring), style = Stroke(width = half * 2))
            if (bottom > 0f) clipPath(bottomEdge, ClipOp.Difference) { // inside the bottom face, below its edge
                drawRect(color = Color.White.copy(alpha = bottom))
            }
            if (top > 0f) clipPath(topEdge, ClipOp.Difference) { // inside the top face, above its edge
                drawRect(color = Color.White.copy(alpha = top))
            }
        }
    }
}

/**
 * Frost what is behind: a backdrop blur with a white frost of [alpha], clipped to [shape].
 * Without the real blur (below SDK 31) the frost uses [fallbackAlpha] over the ground colour.
 */
fun Modifier.hazeGlass(haze: HazeState, shape: Shape, alpha: Float, fallbackAlpha: Float = 0.85f): Modifier =
    clip(shape).hazeEffect(state = haze, style = HazeStyle(
        // The ground colour behind the frost.
        backgroundColor = HColor.ground,
        tints = listOf(HazeTint(Color.White.copy(alpha = if (blurs) alpha else fallbackAlpha))),
        blurRadius = 24.dp,
        noiseFactor = 0f,
    ))

/** A frosted bar on [shape] (default pill): drop shadow, backdrop blur, light edge. */
@Composable fun GlassBar(
    state: HazeState,
    modifier: Modifier = Modifier,
    shape: Shape = CircleShape,
    content: @Composable BoxScope.() -> Unit,
) {
    // The shadow comes before the clip so it is not clipped away. The edge comes first, outside the
    // shadow's and the frost's clips, so its hairline shows; it draws after them, over the frost.
    Box(
        modifier = modifier
            .edge(shape)
            // A soft ambient shadow plus a contact spot, both in the ink colour.
            .shadow(10.dp, shape, ambientColor = HColor.ink.copy(alpha = 0.12f), spotColor = HColor.ink.copy(alpha = 0.30f))
            .hazeGlass(state, shape, alpha = 0.50f),
        content = content,
    )
}
