package ir.jalvara.app

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Heights come from lambdas read at draw time, so they can change without rebuilding the modifier.
 */
fun Modifier.fadeEdges(
    statusPx: () -> Float,
    topPx: () -> Float,
    bottomPx: () -> Float = { 0f }
) = this.graphicsLayer {
    // Offscreen compositing so the DstIn masks below erase only this layer's own
    // pixels instead of everything drawn behind it.
    compositingStrategy = CompositingStrategy.Offscreen
}.drawWithContent {
    // Content is drawn first; each DstIn rect then keeps it only as far as the mask's alpha.
    drawContent()
    // A zero or negative height skips the mask and the division by topH.
    val topH = topPx()
    if (topH > 0f) {
        // Hide content behind the status bar, then fade it in toward the
        // bottom of the top band.
        val gradientTopY = statusPx() / topH
        // Example: status 24 and band 96 give 0.25. The cap at 0.60 keeps stops ascending before
        // 0.75.
        drawRect(
            brush = Brush.verticalGradient(
                colorStops = arrayOf(
                    0f to Color.Transparent,
                    gradientTopY.coerceIn(0f, 0.60f) to Color.Transparent,
                    0.75f to Color.Black,
                    1f to Color.Black
                ),
                startY = 0f,
                endY = topH
            ),
            size = Size(size.width, topH),
            blendMode = BlendMode.DstIn
        )
    }
    val bottomH = bottomPx()
    if (bottomH > 0f) {
        // Keep content visible at the top of the bottom band and fade it out
        // toward the bottom edge.
        val bandTop = size.height - bottomH
        drawRect(
            brush = Brush.verticalGradient(
                colorStops = arrayOf(
                    0f to Color.Black,
                    0.45f to Color.Black,
                    0.80f to Color.Transparent,
                    1f to Color.Transparent
                ),
                startY = bandTop,
                endY = size.height
            ),
            topLeft = Offset(0f, bandTop),
            size = Size(size.width, bottomH),
            blendMode = BlendMode.DstIn
        )
    }
}
