package ir.jalvara.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import ir.jalvara.core.Copy
import ir.jalvara.core.Draft
import ir.jalvara.core.HColor
import ir.jalvara.core.HIcon
import ir.jalvara.core.HRadius
import ir.jalvara.core.NO_MODE
import ir.jalvara.core.modeName

/**
 * Send logic, kept pure (testable without Compose). Returns the trimmed text to
 * submit, or null while [busy] or when the input is blank.
 */
internal fun submitText(text: String, busy: Boolean): String? {
    // While busy nothing is sent and the caller leaves the text in the field.
    if (busy) return null
    // Whitespace-only input trims to empty and yields null. For example, "  hi \n" submits as
    // "hi".
    val t = text.trim()
    return t.ifEmpty { null }
}

/**
 * Reconcile an externally supplied [Draft] against composer state, returning the
 * lastId to keep and the text to set (or null to leave the field untouched).
 * Applies only when the draft id changes; clearing the draft empties the field.
 */
internal fun draftStep(lastId: Int?, draft: Draft?): DraftStep = when {
    // Only a draft whose id differs from the last applied one replaces the text. The same id with
    // different text is ignored, so re-emitting a draft cannot wipe what the user typed.
    draft != null && draft.id != lastId -> DraftStep(draft.id, draft.text)
    // The field is cleared once when a previously applied draft goes away. lastId becomes null, so
    // later null drafts leave the text alone.
    draft == null && lastId != null -> DraftStep(null, "")
    else -> DraftStep(lastId, null)
}

/** Draws a [shape]-outlined ring around the content, outside the shape, when [on]. */
private fun Modifier.focusRing(on: Boolean, shape: Shape): Modifier =
    if (!on) this else drawWithCache {
        // drawWithCache rebuilds this path only when the size or layout direction changes, not on
        // every draw.
        val p = Path()
        when (val o = shape.createOutline(size, layoutDirection, this)) {
            is Outline.Rectangle -> p.addRect(o.rect)
            is Outline.Rounded -> p.addRoundRect(o.roundRect)
            is Outline.Generic -> p.addPath(o.path)
        }
        onDrawWithContent {
            drawContent()
            // The stroke is centred on the outline, and Difference clips away everything inside
            // the shape. Only the outer 3dp of the 6dp stroke shows, so the ring sits fully
            // outside the card.
            clipPath(p, ClipOp.Difference) {
                drawPath(p, color = HColor.ring, style = Stroke(width = 6.dp.toPx()))
            }
        }
    }

/**
 * Auto-growing message composer with a send/stop button.
 * Enter sends, Shift+Enter inserts a newline.
 */
@Composable
fun Composer(
    variant: ComposerVariant,
    busy: Boolean,
    onSend: (text: String) -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
    draft: Draft? = null,
    placeholder: String? = null,
    /** Active command mode ([NO_MODE] = none). A real mode shows a removable badge. */
    mode: String = NO_MODE,
    onClearMode: (() -> Unit)? = null,
    /** Optional Haze source: when set, the composer card frosts what scrolls under it. */
    haze: HazeState? = null,
) {
    val hero = variant == ComposerVariant.Hero
    // TextFieldValue so a programmatic prefill can place the caret at the end;
    // rememberSaveable so a recreation keeps the typed text.
    var value by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue())
    }
    // Last draft id we applied. Only a NEW draft id replaces the text, so typing
    // and recomposition never reset it.
    var lastDraft by rememberSaveable { mutableStateOf<Int?>(null) }
    // Focus is not saved, so the ring starts off after recreation until the field reports focus
    // again.
    var focused by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }

    // Keyed on draft, so this reruns whenever the draft argument changes. lastDraft is saveable,
    // so after recreation an already-applied draft id is not written over restored text.
    LaunchedEffect(draft) {
        val step = draftStep(lastDraft, draft)
        lastDraft = step.lastId
        step.text?.let { text ->
            value = TextFieldValue(text, TextRange(text.length))
        }
    }

    // A mode with no display name is treated as no mode, so neither chip is shown.
    val hasMode = mode != NO_MODE && modeName(mode).isNotEmpty()
    // Without a clear callback the chip cannot be removed, so the sparkles icon is shown instead.
    val showModeChip = hasMode && onClearMode != null

    // Single send sink used by Enter, the IME send action and the button,
    // so the gate and field reset stay identical.
    val submit: () -> Unit = {
        submitText(value.text, busy)?.let {
            onSend(it)
            // Reset only after a successful send. A blocked or blank submit keeps the typed text.
            value = TextFieldValue()
        }
        Unit
    }

    // Clearing the mode hands focus back to the field.
    val clearMode: () -> Unit = {
        onClearMode?.invoke()
        focusRequester.requestFocus()
    }

    val cardShape = RoundedCornerShape(HRadius.composer)
    val innerShape = RoundedCornerShape(30.5.dp)
    val textStyle = kitText(
        if (hero) 17.6f else 16.48f,
        400,
        HColor.ink,
        1.6f,
    )
    // A caller-supplied placeholder wins over both variant defaults.
    val phText = placeholder ?: if (hero) Copy.placeholder else Copy.placeholderDock
    val cardLift = if (hero) Modifier else
        Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 8.dp)
    Box(
        modifier.then(cardLift),
        contentAlignment = Alignment.TopStart,
    ) {
        Ringed(
            busy,
            Modifier.fillMaxWidth().focusRing(focused, cardShape),
            cardShape,
        ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                // Frosted glass over the haze source, otherwise a translucent white card.
                .then(
                    if (haze != null) Modifier.hazeGlass(haze, innerShape, 0.9f, 0.95f)
                    else Modifier.clip(innerShape).background(Color.White.copy(alpha = 0.9f))
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Hero shows the mode chip as its own top row.
            if (showModeChip && hero) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 8.dp, top = 6.dp, end = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    TopicChipImpl(mode, Modifier, clearMode)
                }
            }
            // Leading icon or mode chip, then the field, then the send button.
            Row(
                Modifier.fillMaxWidth().padding(5.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                if (showModeChip && !hero) {
                    // On narrow screens the chip collapses to its icon.
                    TopicChipImpl(
                        mode,
                        Modifier
                            .padding(start = 2.dp)
                            .align(Alignment.CenterVertically),
                        clearMode,
                        hideLabel = LocalConfiguration.current.screenWidthDp <= 420,
                    )
                } else {
                    // leading AI indicator (accent sparkles)
                    HIcon(
                        "sparkles",
                        Modifier.padding(start = 11.dp, end = 3.dp, bottom = 14.dp),
                        18.dp,
                        tint = HColor.ai,
                    )
                }

                // The field takes all width left after the leading item and the send button.
                Box(Modifier.weight(1f).padding(horizontal = 4.dp, vertical = 10.dp)) {
                    BasicTextField(
                        // Input is capped at 2000 characters.
                        value = value,
                        onValueChange = {
                            value = if (it.text.length > 2000) it.copy(text = it.text.take(2000)) else it
                        },
                        modifier = Modifier
                            // Minimum height excludes the field's vertical padding.
                            .fillMaxWidth().heightIn(min = if (hero) 64.dp - 20.dp else 46.dp - 20.dp)
                            .focusRequester(focusRequester)
                            .onFocusChanged { focused = it.isFocused }
                            .semantics {
                                contentDescription = Copy.placeholderDock
                            }
                            .onPreviewKeyEvent { e ->
                                if ((e.key == Key.Enter || e.key == Key.NumPadEnter) && !e.isShiftPressed) {
                                    // Unshifted Enter is consumed on both key-down and key-up, so
                                    // the field never gets a newline from it. Only key-down
                                    // submits, so one press sends once. Shift+Enter falls through
                                    // and inserts a newline.
                                    if (e.type == KeyEventType.KeyDown) submit()
                                    true
                                } else false
                            },
                        textStyle = textStyle,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = { submit() }),
                        maxLines = 5,
                        cursorBrush = SolidColor(HColor.ink),
                        decorationBox = { inner ->
                            Box(contentAlignment = Alignment.TopStart) {
                                // The placeholder shows only for a truly empty field. Typing even
                                // a space hides it.
                                if (value.text.isEmpty()) {
                                    BasicText(phText, style = textStyle.copy(color = HColor.faint))
                                }
                                inner()
                            }
                        },
                    )
                }

                // isNotBlank uses the same whitespace rule as trim() in submitText. When not busy,
                // the button is disabled exactly when submitting would do nothing.
                SendButton(busy = busy, canSend = value.text.isNotBlank(), onSend = submit, onStop = onStop)
            }
        }
        }
    }
}

/**
 * Send / Stop: stop while [busy], send when [canSend], dimmed and disabled otherwise.
 */
@Composable
private fun SendButton(busy: Boolean, canSend: Boolean, onSend: () -> Unit, onStop: () -> Unit) {
    // White content on the ink face.
    CompositionLocalProvider(LocalContentColor provides Color.White) {
        // Minimum touch target around the 46dp visible button.
        Box(Modifier.minimumInteractiveComponentSize(), contentAlignment = Alignment.Center) {
            // Enabled whenever busy, even with an empty field, so Stop can always be pressed.
            val enabled = busy || canSend
            Box(
                Modifier
                    .size(46.dp)
                    // Shadow only when enabled.
                    .then(
                        if (enabled) Modifier.shadow(
                            2.dp,
                            CircleShape,
                            ambientColor = HColor.ink.copy(alpha = 0.1f),
                            spotColor = HColor.ink.copy(alpha = 0.25f),
                        ) else Modifier,
                    )
                    .clip(CircleShape)
                    // Dimmed face when disabled.
                    .background(if (enabled) HColor.ink else HColor.ink.copy(alpha = 0.14f))
                    // Rim highlight only when enabled.
                    .then(if (enabled) Modifier.edge(CircleShape, top = 0.18f) else Modifier)
                    .clickable(
                        enabled = enabled,
                        role = Role.Button,
                        onClick = if (busy) onStop else onSend,
                    )
                    .semantics {
                        contentDescription = if (busy) Copy.stop else Copy.sendAria
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Busy swaps the glyph and the click action together, so the stop square always
                // triggers onStop.
                if (busy) {
                    // Stop square
                    Box(
                        Modifier
                            .size(13.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color.White),
                    )
                } else {
                    HIcon("send-horizontal", size = 19.2.dp, tint = Color.White)
                }
            }
        }
    }
}
