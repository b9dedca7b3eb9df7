package ir.jalvara.blocks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.jalvara.core.Fmt
import ir.jalvara.core.HColor
import ir.jalvara.core.HIcon
import ir.jalvara.core.fmtBig
import ir.jalvara.core.fmtParts
import ir.jalvara.core.fmtPercent
import ir.jalvara.core.hText

import kotlin.math.abs

import kotlinx.serialization.json.JsonElement

const val OPENS_OUTSIDE = "تو مرورگر باز می\u200Cشه"

// Bidi isolation marks: FSI/PDI isolate a run with its own detected direction,
// LRI/PDI isolate a run that is always left-to-right.
private const val FSI = '\u2068'
private const val LRI = '\u2066'
private const val PDI = '\u2069'

/**
 * The isolated run takes its direction from its own content, so digits and signs are not reordered
 * by the surrounding right-to-left text.
 */
internal fun iso(s: String): String = "$FSI$s$PDI"
internal fun isoLtr(s: String): String = "$LRI$s$PDI"

// Converts a rem value to sp, at 16sp per rem.
internal fun rem(r: Float): TextUnit = (r * 16f).sp

// Provides a text style for the content below it.
@Composable
fun WithText(
    size: TextUnit,
    weight: Int = 400,
    color: Color = HColor.ink,
    lineHeight: Float = 1.6f,
    content: @Composable () -> Unit,
) {
    // Sizes below 12sp are raised to 12sp.
    val effective = if (size.value < 12f) 12.sp else size
    CompositionLocalProvider(LocalTextStyle provides hText(effective, FontWeight(weight), lineHeight, color)) {
        content()
    }
}

// Section with a heading row (title plus optional `end` content) above its content.
@Composable
fun BlockSection(
    title: String,
    modifier: Modifier = Modifier,
    end: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight with fill = false lets a long title shrink and wrap so `end` keeps its room,
            // while a short title keeps its natural width.
            Text(
                title,
                modifier = Modifier.weight(1f, fill = false).semantics { heading() },
                style = hText(rem(1f), FontWeight.Bold, color = HColor.ink),
            )
            end()
        }
        content()
    }
}

// Direction of a change, spoken in Persian ("افزایش" / "کاهش" / "بدون تغییر").
internal fun deltaWord(value: Double): String = when {
    value > 0 -> "افزایش"
    value < 0 -> "کاهش"
    else -> "بدون تغییر"
}

// Spoken description of a change: its direction word followed by its magnitude.
internal fun deltaDescription(value: Double): String =
    if (value == 0.0) deltaWord(value) else "${deltaWord(value)} ${fmtPercent(abs(value))}"

// Colored pill showing a percentage change with a direction arrow, sized to the surrounding text.
// Its accessibility label is replaced by deltaDescription.
@Composable
fun Delta(value: Double, modifier: Modifier = Modifier) {
    val (fg, bg) = when {
        value > 0 -> HColor.up to HColor.upBg
        value < 0 -> HColor.down to HColor.downBg
        else -> HColor.muted to HColor.sunk
    }
    // The pill takes the inherited style so it scales with the text around it.
    val base = LocalTextStyle.current
    // TextUnit.toDp only accepts sp values, so an em or unspecified inherited size falls back to
    // 16sp instead of throwing.
    val fontSize = if (base.fontSize.isSp) base.fontSize else 16.sp
    // The arrow is 90% of the text size; with 20sp text and a font scale of 1 that is 18dp.
    val iconSize = with(LocalDensity.current) { (fontSize * 0.9f).toDp() }
    Row(
        modifier
            .background(bg, CircleShape)
            .padding(start = 9.dp, end = 8.dp, top = 1.dp, bottom = 1.dp)
            .clearAndSetSemantics { contentDescription = deltaDescription(value) },
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A zero change shows only the number, with no arrow, matching the neutral colors above.
        if (value != 0.0) {
            HIcon(
                if (value > 0) "arrow-up" else "arrow-down", size = iconSize, tint = fg,
            )
        }
        // Signed percentage, kept left-to-right inside right-to-left text.
        Text(
            isoLtr(fmtPercent(value, true)),
            softWrap = false,
            style = base.copy(color = fg, fontWeight = FontWeight.Bold),
        )
    }
}

// Formatted amount followed by its unit label; `big` stacks them, `wrap` lets them flow onto a new line.
@Composable
fun Money(
    value: JsonElement?, format: Fmt, modifier: Modifier = Modifier, big: Boolean = false, wrap: Boolean = true, showUnit: Boolean = true,
) {
    // The unit can be null, in which case only the amount is shown.
    val (text, unit) = if (big) {
        val bigFmt = fmtBig(value, format)
        bigFmt.text to bigFmt.unit
    } else {
        val f = fmtParts(value, format)
        f.text to f.unit
    }
    // The unit is a fixed 14sp (0.875 × 16), regardless of the amount's inherited size.
    val unitTxt: @Composable () -> Unit = {
        if (unit != null && showUnit) Text(unit, style = hText(rem(0.875f), FontWeight.Medium, 1.6f, HColor.muted))
    }
    when {
        big -> Column(modifier, verticalArrangement = Arrangement.Top) {
            Text(iso(text))
            unitTxt()
        }
        !wrap -> Row(
            modifier,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Without wrapping, a long amount stays on one line rather than splitting.
            Text(iso(text), softWrap = false)
            unitTxt()
        }
        else -> FlowRow(
            modifier,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            // The amount never breaks inside itself; when space runs out, FlowRow moves the unit
            // to the next line instead.
            Text(iso(text), softWrap = false)
            unitTxt()
        }
    }
}

// Marks an element as opening in the browser, for accessibility services.
fun Modifier.opensOutside(): Modifier = semantics { stateDescription = OPENS_OUTSIDE }
