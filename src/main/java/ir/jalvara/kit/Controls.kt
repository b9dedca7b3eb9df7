/*
 * Builds rounded, touch-sized Compose controls: a translucent soft button, an underlined link,
 * chips with glass, paper or ink surfaces, and a topic chip that can be removed. Each public
 * function is a thin wrapper that picks arguments for an Impl composable. Every Impl wraps its
 * visible body in an outer Box that applies minimumInteractiveComponentSize and centers the body,
 * so the touch target can be larger than the drawn shape. In the body chains, clip comes before
 * background and clickable, so the fill and the press ripple follow the circle. Text styles come
 * from kitText.
 */
package ir.jalvara.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.jalvara.core.Copy
import ir.jalvara.core.HColor
import ir.jalvara.core.HIcon
import ir.jalvara.core.hText
import ir.jalvara.core.modeName
import ir.jalvara.core.modeTone

/**
 * Turns a float size into sp and an integer weight into FontWeight, then delegates to hText.
 * FontWeight rejects weights outside 1..1000, so callers must stay in that range.
 */
fun kitText(size: Float, weight: Int = 400, color: Color = HColor.ink, lineHeight: Float = 1.5f): TextStyle =
    hText(size.sp, FontWeight(weight), lineHeight, color)

// ───────────────────────── SoftButton ─────────────────────────

@Composable
fun SoftImpl(
    text: String?,
    action: () -> Unit,
    modifier: Modifier = Modifier,
    icon: String? = null,
    description: String? = null,
    round: Boolean = false,
    hPad: Int = 14,
    fontSize: Float = 14.4f,
) {
    // The same shape goes to clip and edge so that the outline matches the clipped fill.
    val shape = CircleShape
    Box(modifier.minimumInteractiveComponentSize(), contentAlignment = Alignment.Center) {
        // When round is true, size(44.dp) forces a 44dp circle and horizontal padding drops to 0
        // so an icon sits centered. Padding comes after clickable, so the padded area is still
        // part of the click target.
        val body = Modifier
            .heightIn(min = 44.dp)
            .then(if (round) Modifier.size(44.dp) else Modifier)
            .clip(shape)
            .background(Color.White.copy(alpha = 0.6f))
            .edge(shape, 1f, 0f, 0f, 0.14f)
            .clickable(role = Role.Button, onClick = action)
            .then(
                if (description != null) {
                    // This replaces the children's merged semantics, including the visible text,
                    // with description. Role and click must be set again here, or accessibility
                    // services would lose the button action. Returning true reports the action as
                    // handled.
                    Modifier.clearAndSetSemantics {
                        contentDescription = description
                        role = Role.Button
                        onClick { action(); true }
                    }
                } else Modifier,
            )
            .padding(horizontal = if (round) 0.dp else hPad.dp)

        Row(
            body,
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                // An icon on its own is 20dp. Next to text it scales with the font: at the default
                // 14.4 × 1.1 it is 15.84dp.
                HIcon(icon, size = if (text == null) 20.dp else (fontSize * 1.1f).dp, tint = HColor.ink)
            }
            // If both text and icon are null, the result is an empty 44dp-high pill.
            if (text != null) {
                BasicText(text, style = kitText(fontSize, 600))
            }
        }
    }
}

/** دکمهٔ ثانویهٔ شیشه. [icon] یک آیکن اختیاری کنار متن. */
@Composable
fun SoftButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: String? = null) =
    SoftImpl(text, onClick, modifier, icon, fontSize = 14.4f)

// ───────────────────────── LinkButton ─────────────────────────

@Composable
fun LinkImpl(text: String, onClick: () -> Unit, modifier: Modifier, color: Color) {
    // Uses the same outer touch-target Box as SoftImpl. Here clip only shapes the ripple, because
    // no background is drawn.
    Box(modifier.minimumInteractiveComponentSize(), contentAlignment = Alignment.Center) {
        val inner = Modifier
            .heightIn(min = 44.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp)
        Box(inner, contentAlignment = Alignment.Center) {
            // Renders the text at 16sp, weight 600 and line-height argument 1.6f, underlined, in
            // the caller's color.
            BasicText(text, style = kitText(16f, 600, color, 1.6f).copy(textDecoration = TextDecoration.Underline))
        }
    }
}

/**
 * The public link always uses HColor.accent as its color.
 */
@Composable
fun LinkButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) =
    LinkImpl(text, onClick, modifier, HColor.accent)

// ───────────────────────── Chip ─────────────────────────

@Composable
fun ChipImpl(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    icon: String?,
    enabled: Boolean,
    kind: ChipKind,
    maxWidth: Int = 0,
) {
    val shape = CircleShape
    // Text and icon are white on the ink fill and ink-colored on the lighter surfaces.
    val c = if (kind == ChipKind.Ink) Color.White else HColor.ink

    // Shadow is applied before clip so it can draw outside the circle. Glass uses a vertical white
    // gradient from 0.75 to 0.50 alpha. Paper is flat white with no shadow. Ink is a solid ink
    // fill.
    val surface = when (kind) {
        ChipKind.Glass -> Modifier
            .shadow(3.dp, shape, ambientColor = HColor.ink.copy(0.10f), spotColor = HColor.ink.copy(0.25f))
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(Color.White.copy(0.75f), Color.White.copy(0.50f)),
                ),
            )
            .edge(shape, 1f, 0f, 0f, 0.08f, 1.dp)
        ChipKind.Paper -> Modifier
            .clip(shape)
            .background(Color.White)
            .edge(shape, 0f, 0f, 0f, 0.14f, 1.dp)
        ChipKind.Ink -> Modifier
            .shadow(3.dp, shape, ambientColor = HColor.ink.copy(0.10f), spotColor = HColor.ink.copy(0.20f))
            .clip(shape)
            .background(HColor.ink)
            .edge(shape, 0.15f, 0f, 0f, 0f)
    }

    // Provides c to descendants that read LocalContentColor. BasicText does not read it, so c is
    // also passed directly to the icon and text.
    CompositionLocalProvider(LocalContentColor provides c) {
        // When disabled, the whole chip fades to 0.55 alpha, shadow included, and clickable below
        // ignores taps.
        Box(
            modifier
                .minimumInteractiveComponentSize()
                .alpha(if (enabled) 1f else 0.55f),
            contentAlignment = Alignment.Center,
        ) {
            // A maxWidth of 0 or less means no width cap. The surface is applied after the cap, so
            // the shadow and fill take the capped width.
            val chipBody = Modifier
                .heightIn(min = 44.dp)
                .then(if (maxWidth > 0) Modifier.widthIn(max = maxWidth.dp) else Modifier)
                .then(surface)
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 6.dp)

            Row(
                chipBody,
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (icon != null) {
                    HIcon(icon, size = 16.dp, tint = c)
                }
                // With a width cap the text is kept to one line with an ellipsis, otherwise it
                // wraps. weight(1f, fill = false) lets the text shrink to make room for the icon
                // without stretching when it is short.
                BasicText(
                    text = text,
                    style = kitText(15.2f, if (kind == ChipKind.Ink) 600 else 500, c),
                    maxLines = if (maxWidth > 0) 1 else Int.MAX_VALUE,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
            }
        }
    }
}

/** چیپِ عملِ شیشه‌ای، گِرد. [strong] = پرِ مرکب برای CTA. */
@Composable
fun HChip(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: String? = null, enabled: Boolean = true, strong: Boolean = false) =
    ChipImpl(text, onClick, modifier, icon, enabled, if (strong) ChipKind.Ink else ChipKind.Glass)

/** دکمهٔ مرکب، گِرد. */
@Composable
fun InkButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: String? = null, enabled: Boolean = true) =
    ChipImpl(text, onClick, modifier, icon, enabled, ChipKind.Ink)

// ───────────────────────── TopicChip ─────────────────────────

@Composable
fun TopicChipImpl(mode: String, modifier: Modifier, onClear: (() -> Unit)?, hideLabel: Boolean = false) {
    // The tone's wash fills the chip, and its deep color is used for the text and the icon.
    val t = modeTone(mode)
    val label = modeName(mode)
    // For example, a 360dp-wide screen gives a 216dp cap.
    val cfg = LocalConfiguration.current
    // سقفِ ۶۰٪ عرضِ صفحه.
    val maxW = (cfg.screenWidthDp * 0.60f).dp

    // Only a clearable chip is enlarged to the minimum touch size. A display-only chip keeps its
    // drawn size.
    val host = modifier.then(if (onClear != null) Modifier.minimumInteractiveComponentSize() else Modifier)
    Box(host, contentAlignment = Alignment.Center) {
        // Semantics are cleared before the visual modifiers, so screen readers announce one
        // description instead of the separate texts. The minimum height here is 40dp, smaller than
        // the 44dp used by the other controls.
        val body = Modifier
            .widthIn(max = maxW)
            .heightIn(min = 40.dp)
            .clearAndSetSemantics {
                if (onClear != null) {
                    contentDescription = "برداشتن موضوع: $label"
                    role = Role.Button
                    // The action label comes from Copy.topicRemove, and the action calls onClear.
                    onClick(label = Copy.topicRemove) { onClear(); true }
                } else {
                    // Without onClear, no role or action is set, so the chip is announced as plain
                    // text.
                    contentDescription = "موضوع: $label"
                }
            }
            .clip(CircleShape)
            .background(t.wash)
            .then(if (onClear != null) Modifier.clickable(role = Role.Button, onClick = onClear) else Modifier)
            .padding(start = 8.dp, end = 12.dp)

        Row(body, horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
            // hideLabel drops only the prefix label. The mode name is always shown.
            if (!hideLabel) {
                BasicText(Copy.topicLabel, style = kitText(14.08f, 500, t.deep))
            }
            // The name is bold, kept to one line, and is the part that shrinks and ellipsizes when
            // the 60% cap is reached.
            BasicText(
                text = label,
                style = kitText(14.08f, 700, t.deep),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            if (onClear != null) {
                // The small x icon appears only when the chip can be cleared.
                HIcon("x", size = 13.dp, tint = t.deep)
            }
        }
    }
}
