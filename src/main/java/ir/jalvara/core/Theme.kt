package ir.jalvara.core

import android.animation.ValueAnimator
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Estedad — the one typeface, self-hosted (res/font). No per-size swap. */
val Estedad = FontFamily(
    listOf(400, 500, 600, 700).map {
        // Each weight points at the same font file with its weight axis set to match, so
        // FontWeight(600) renders with wght=600 rather than a synthesized bold.
        Font(
            R.font.estedad, weight = FontWeight(it),
            variationSettings = FontVariation.Settings(FontVariation.weight(it)),
        )
    },
)

/** Ambient reduce-motion flag: true when the user has disabled
 *  system animations. */
val LocalReduceMotion = staticCompositionLocalOf { false }

/** Material 3 wiring for the stock surfaces so they don't fight the
 *  ground+paper aesthetic. */
private val M3Type = Typography().let { typeBase ->
    fun withEstedad(style: TextStyle) = style.copy(fontFamily = Estedad)
    // Only the font family changes; Material's sizes, line heights and letter spacing per role are
    // kept.
    typeBase.copy(
        displayLarge = withEstedad(typeBase.displayLarge),
        displayMedium = withEstedad(typeBase.displayMedium),
        displaySmall = withEstedad(typeBase.displaySmall),
        headlineLarge = withEstedad(typeBase.headlineLarge),
        headlineMedium = withEstedad(typeBase.headlineMedium),
        headlineSmall = withEstedad(typeBase.headlineSmall),
        titleLarge = withEstedad(typeBase.titleLarge),
        titleMedium = withEstedad(typeBase.titleMedium),
        titleSmall = withEstedad(typeBase.titleSmall),
        bodyLarge = withEstedad(typeBase.bodyLarge),
        bodyMedium = withEstedad(typeBase.bodyMedium),
        bodySmall = withEstedad(typeBase.bodySmall),
        labelLarge = withEstedad(typeBase.labelLarge),
        labelMedium = withEstedad(typeBase.labelMedium),
        labelSmall = withEstedad(typeBase.labelSmall),
    )
}
/**
 * Roles not listed here keep the Material light-scheme defaults.
 */
private val M3Colors = lightColorScheme(
    primary = HColor.ink, onPrimary = Color.White,
    secondary = HColor.accent, onSecondary = Color.White,
    background = HColor.ground, onBackground = HColor.ink,
    surface = HColor.paper, onSurface = HColor.ink,
    surfaceVariant = HColor.sunk, onSurfaceVariant = HColor.muted,
    error = HColor.anar, onError = Color.White,
    outline = HColor.lineStrong, outlineVariant = HColor.line,
)

/** Text helper — RTL-first text direction, Estedad, line height as a multiple
 *  of the size (≈ 1.6 by default). */
fun hText(
    size: TextUnit = 16.sp,
    weight: FontWeight = FontWeight.W400,
    lineHeight: Float = 1.6f,
    color: Color = Color.Unspecified,
): TextStyle = TextStyle(
    color = color,
    fontSize = size,
    fontWeight = weight,
    fontFamily = Estedad,
    lineHeight = size * lineHeight,
    textDirection = TextDirection.ContentOrRtl,
)

@Composable
fun HamechiTheme(content: @Composable () -> Unit) {
    // Read the system animator setting once per composition.
    val reduceMotion = remember { !ValueAnimator.areAnimatorsEnabled() }
    // The provider sits inside MaterialTheme so its values override the ones MaterialTheme
    // provides, including its default text style.
    MaterialTheme(colorScheme = M3Colors, typography = M3Type) {
        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Rtl,
        // JalvaRa is Persian-first: every screen reads right-to-left.
        LocalReduceMotion provides reduceMotion,
        // Default content color + style so any Text/Icon that doesn't set its
        // own color renders in ink.
        LocalContentColor provides HColor.ink,
        LocalTextStyle provides hText(),
            content = content,
        )
    }
}

// ── Surfaces ──
/** Ground + the two ambient lights. Paint at the screen root; sits behind content. */
fun Modifier.hGround(): Modifier = drawBehind {
    // The base fill goes first; the lights are painted over it, mist last.
    drawRect(HColor.ground)
    // Light 1 — saffron, top.
    light(HColor.groundSaffron, cx = 0.88f, cy = 0.00f, rx = 0.55f, ry = 0.38f)
    // Light 2 — cool mist, far edge.
    light(HColor.groundMist, cx = 0.08f, cy = 0.04f, rx = 0.50f, ry = 0.34f)
}

/** A raised surface (paper card): a low, airy shadow and a faint edge.
 *  The shape rides into the shadow, so the shadow hugs the rounded shape,
 *  not a rectangle. */
fun Modifier.paper(shape: Shape = RoundedCornerShape(HRadius.block)): Modifier = this
    .shadow(elevation = 10.dp, shape = shape,
        ambientColor = HColor.ink.copy(alpha = 0.18f), spotColor = HColor.ink.copy(alpha = 0.18f))
    .background(HColor.paper, shape)
    .border(1.dp, HColor.ink.copy(alpha = 0.06f), shape)

/** Soft elliptical light that fades to transparent toward its edges. Scaling the
 *  radial gradient vertically turns the circle into an elliptical glow. */
private fun DrawScope.light(
    color: Color, cx: Float, cy: Float, rx: Float, ry: Float,
) {
    // cx, cy, rx and ry are fractions of the drawing size. Both radii are measured from the width
    // and height respectively.
    val center = Offset(size.width * cx, size.height * cy)
    val radius = size.width * rx
    // Vertical stretch that turns the circle into an ellipse. For a 400×800 area with rx 0.55 and
    // ry 0.38, radius = 220, target height radius = 304, so sy ≈ 1.38.
    val sy = (size.height * ry) / radius
    // Scaling pivots on the center, so the light stays anchored at (cx, cy).
    withTransform({ scale(1f, sy, center) }) {
        // The gradient reaches transparent at 70% of the radius, so the outer ring of the circle
        // draws nothing.
        drawCircle(
            brush = Brush.radialGradient(
                0f to color,
                0.7f to Color.Transparent,
                center = center,
                radius = radius,
            ),
            radius = radius,
            center = center,
        )
    }
}
