/*
 * Renders one chat conversation in Compose. ChatScreen lays out the turns in a LazyColumn keyed by
 * turn id, scrolls when the number of turns grows, and mirrors the last turn's state into a hidden
 * live region. Each turn goes to TurnView, which draws the user's bubble and then an answer column
 * whose contents depend on TurnStatus: parts (failed ones through FailedPart), progress or trail,
 * a follow-up Ask, reply text and an error or stop card. Notes and errors all draw through ErrBox.
 * The callbacks are passed down unchanged, and the only state kept here is the scroll position and
 * the last seen turn count.
 */
package ir.jalvara.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.jalvara.core.Copy
import ir.jalvara.core.HColor
import ir.jalvara.core.HERE
import ir.jalvara.core.HIcon
import ir.jalvara.core.LocalReduceMotion
import ir.jalvara.core.Turn
import ir.jalvara.core.TurnStatus
import ir.jalvara.core.faProse
import ir.jalvara.core.hText
import ir.jalvara.core.paper
import ir.jalvara.kit.HChip
import ir.jalvara.kit.InkButton

/**
 * One conversation: a single scrolling column of turns, with an optional
 * location note at the end and a hidden live region for accessibility.
 */
@Composable
fun ChatScreen(
    turns: List<Turn>,
    locNote: Boolean,
    onSend: (String) -> Unit,
    onRetry: (Turn) -> Unit,
    onDismiss: (Int) -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
    /** Outer padding of the list; 16dp is added on the start, end and bottom. */
    contentPadding: PaddingValues = PaddingValues()
) {
    // The same list state is used by the scroll effect below and by the LazyColumn, so scrolling
    // in the effect moves the visible list.
    val list = rememberLazyListState()
    val reduceMotion = LocalReduceMotion.current
    // Holds the turn count from the last run of the effect, saved across recreation so a restored
    // screen with the same turns does not scroll again.
    val count = rememberSaveable { mutableIntStateOf(0) }
    // Keyed on the size alone, so text streaming into an existing turn never restarts this effect.
    // Because count starts at 0 and the size must exceed it, turns is non-empty whenever a scroll
    // runs, so lastIndex is never -1.
    LaunchedEffect(turns.size) {
        // Scroll only when a new turn arrives, not when one streams more text.
        if (turns.size > count.intValue) {
            // For example, count 3 and a fourth turn arriving scrolls to index 3, and it jumps
            // instead of animating when reduce motion is on.
            if (reduceMotion) list.scrollToItem(turns.lastIndex)
            else list.animateScrollToItem(turns.lastIndex)
        }
        // This also runs when the list shrinks, for example 4 to 3 after a dismiss, so the next
        // new turn is compared with 3 and still scrolls.
        count.intValue = turns.size
    }

    // True if any turn is streaming, and passed as busy to every turn, not only to the streaming
    // one.
    val streaming = turns.any { it.status == TurnStatus.Streaming }
    val layoutDirection = LocalLayoutDirection.current
    // The last turn's state, announced politely through the hidden node below.
    val liveReply = liveText(turns.lastOrNull())

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Start and end are resolved against the layout direction, so in RTL the added 16dp goes
        // on the correct physical side; an 8dp start becomes 24dp, while top is passed through
        // unchanged.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = list,
            contentPadding = PaddingValues(
                start = contentPadding.calculateStartPadding(layoutDirection) + 16.dp,
                top = contentPadding.calculateTopPadding(),
                end = contentPadding.calculateEndPadding(layoutDirection) + 16.dp,
                bottom = contentPadding.calculateBottomPadding() + 16.dp
            ),
            verticalArrangement = Arrangement.spacedBy(32.dp)
        ) {
            // Turn ids must be unique, since LazyColumn rejects duplicate keys. isFirst and isLast
            // compare with ==, so they rely on Turn's equals, and first() and last() are only
            // reached when there is at least one item.
            items(turns, key = { it.id }) { turn ->
                TurnView(
                    turn = turn,
                    isFirst = turn == turns.first(),
                    isLast = turn == turns.last(),
                    busy = streaming,
                    onSend = onSend,
                    onRetry = onRetry,
                    onDismiss = onDismiss,
                    onStop = onStop
                )
            }
            // No current location: say so once at the end of the list.
            if (locNote) item { LocNoteCard() }
        }
        // Polite live region: announces without moving focus or scrolling.
        Box(
            modifier = Modifier.size(1.dp).semantics {
                // The 1dp box sits in the outer Box's top-start corner and has no visible content,
                // so it exists only for accessibility services.
                liveRegion = LiveRegionMode.Polite
                // A new liveReply after recomposition changes this description, and that change is
                // what a polite live region announces.
                contentDescription = liveReply
            }
        )
    }
}

/** Shown when there is no current location; it has no button. */
@Composable
fun LocNoteCard(modifier: Modifier = Modifier) {
    // Calm and with no button text, so ErrBox draws no button and its default onClick is never
    // used.
    ErrBox(
        icon = "info",
        text = errLabel(
            null,
            Copy.locUnavailable
        ),
        calm = true,
        modifier = modifier
    )
}

/**
 * Each turn is a column: the user's bubble with an optional topic line, then the answer column,
 * whose blocks appear in a fixed order: parts, progress or trail, note, question, reply, error
 * card.
 */
@Composable
private fun TurnView(
    turn: Turn,
    isFirst: Boolean,
    isLast: Boolean,
    busy: Boolean,
    onSend: (String) -> Unit,
    onRetry: (Turn) -> Unit,
    onDismiss: (Int) -> Unit,
    onStop: () -> Unit
) {
    // Only a Done turn shows the follow-up question and the reply, and only the last Done turn
    // enables retry and part actions.
    val done = turn.status == TurnStatus.Done
    // Topic line shown under the user's message, if any.
    val topic: String? = topicLine(turn)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The user's message: ink-filled, at most 85% wide.
        Column(
            modifier = Modifier.fillMaxWidth(0.85f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The corners are relative to the layout direction, so the small bottom-start corner
            // follows the start side in RTL.
            val shape = RoundedCornerShape(
                topStart = 22.dp,
                topEnd = 22.dp,
                bottomEnd = 22.dp,
                bottomStart = 6.dp // "speech" tail
            )
            BasicText(
                text = turn.user,
                modifier = Modifier
                    .shadow(
                        3.dp,
                        shape,
                        ambientColor = HColor.ink.copy(alpha = 0.18f),
                        spotColor = HColor.ink.copy(alpha = 0.18f)
                    )
                    .background(HColor.ink, shape)
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                style = hText(16.sp, FontWeight.W500, 1.6f, Color.White)
            )
            // No topic line is drawn when topicLine returns null.
            if (topic != null) {
                BasicText(
                    text = "موضوع: $topic",
                    modifier = Modifier.padding(horizontal = 8.dp),
                    style = hText(13.6.sp, color = HColor.muted)
                )
            }
        }

        // The answer: parts, progress and notes in one full-width column.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The index is passed to showTrust, so a part's position in the list affects what is
            // shown for it.
            turn.parts.forEachIndexed { index, part ->
                // Keyed by part id so each part keeps its identity.
                key(part.id) {
                    if (part.failed) {
                        // A failed part is shown in place, with a retry.
                        FailedPart(part.task, part.answer, isLast && done) {
                            onRetry(turn)
                        }
                    } else {
                        // partAt may have no entry for this part id, in which case null is passed.
                        PartView(
                            part,
                            turn.user,
                            turn.mode,
                            turn.partAt[part.id],
                            showTrust(isFirst, turn.parts, index),
                            isLast && done,
                            busy,
                            onSend
                        )
                    }
                }
            }

            // While streaming: the progress card, plus placeholders until
            // the first part arrives. Otherwise the trail of steps taken.
            if (turn.status == TurnStatus.Streaming) {
                WorkingCard(turn, onStop)
                // Placeholders show only while there are no parts, so they vanish as soon as the
                // first part arrives.
                if (turn.parts.isEmpty()) Skeletons()
            } else {
                Trail(turn)
            }

            // One note for whatever fell away.
            failedNote(turn)?.let { Note(it) }

            // A follow-up question, only once the turn is done.
            if (done) turn.ask?.let { ask -> Ask(ask.question, ask.options, isLast, onSend) }

            // Plain reply text, cleaned for display.
            val reply = turn.reply
            // A reply of spaces passes this check, since it is compared with the empty string
            // without trimming.
            if (done && reply != null && reply != "") {
                PaperText(faProse(reply))
            }

            // Errors and stops: one card whose button retries or dismisses.
            if (turn.status == TurnStatus.Error || turn.status == TurnStatus.Stopped) {
                val card = errCard(turn)
                // The card's dismissOnly flag picks both the icon and the action: when it is set,
                // the button has no refresh icon and clicking dismisses by turn id; otherwise
                // clicking retries the turn.
                ErrBox(
                    icon = card.icon, text = errLabel(card.title, card.body),
                    calm = card.calm, button = card.button,
                    retryIcon = !card.dismissOnly,
                    onClick = {
                        if (card.dismissOnly) onDismiss(turn.id)
                        else onRetry(turn)
                    }
                )
            }
        }
    }
}

/** A question with its options as chips; choosing one sends it. Offering the
 *  current location adds a note that it is not stored. */
@Composable
private fun Ask(
    question: String,
    options: List<String>,
    enabled: Boolean,
    onSend: (String) -> Unit
) {
    // enabled comes from isLast, so the chips of older questions stay visible but cannot be
    // tapped.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start
    ) {
        PaperText(faProse(question))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The chip shows the faProse text, but onSend receives the raw option string.
            options.forEach { option ->
                HChip(faProse(option), { onSend(option) }, enabled = enabled, strong = true)
            }
        }
        // This is an exact string match, so an option with different spacing or wording does not
        // add the note.
        if (options.contains(HERE)) {
            Note(Copy.locPrivacy)
        }
    }
}

/**
 * A part that did not make it: named in place with the warning look and
 * one retry button. An empty answer falls back to a fixed message.
 */
@Composable
private fun FailedPart(task: String, answer: String, canRetry: Boolean, onRetry: () -> Unit) {
    val title = Copy.err.part.title(task)
    // Trimming comes first, so an answer of only whitespace also gets the fixed message.
    val body = answer.trim().ifEmpty {
        Copy.err.part.body
    }
    // Always shown with the warning look and a button; canRetry decides only whether the button is
    // enabled.
    ErrBox(
        icon = "triangle-alert",
        text = errLabel(title, body),
        calm = false,
        button = Copy.err.part.button,
        canRetry = canRetry,
        onClick = onRetry
    )
}

/**
 * Shared card for notes and errors: `calm` draws it on paper in muted ink,
 * otherwise on the warning background. The button shows only when [button]
 * is set.
 */
@Composable
private fun ErrBox(
    icon: String,
    text: AnnotatedString,
    calm: Boolean,
    button: String? = null,
    canRetry: Boolean = true,
    retryIcon: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {}
) {
    val shape = RoundedCornerShape(20.dp)
    val ink = if (calm) HColor.muted else HColor.warnInk
    // The caller's modifier is applied first, then full width and this background, then padding,
    // so the padding lies inside the coloured shape.
    val chrome = if (calm) Modifier.paper(shape) else Modifier.background(HColor.warnBg, shape)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(chrome)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The icon is shifted down 4dp from the top of the row, and the text takes the
            // remaining width through weight(1f) and wraps there.
            HIcon(icon, modifier = Modifier.padding(top = 4.dp), size = 20.dp, tint = ink)
            BasicText(
                text = text,
                modifier = Modifier.weight(1f),
                style = hText(16.sp, FontWeight.W600, 1.6f, ink)
            )
        }
        // With no button text, onClick, canRetry and retryIcon have no effect.
        if (button != null) {
            InkButton(button, onClick, icon = if (retryIcon) "refresh-cw" else null, enabled = canRetry)
        }
    }
}
