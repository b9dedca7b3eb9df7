/*
 * Shows the saved conversations in a scrolling list beneath a sticky blurred header, opens one on
 * tap, and holds every delete until the user confirms it in a dialog. HistoryScreen owns the
 * single piece of confirmation state. The delete-all chip and each row's trash button only store a
 * target in it, either a conversation id or the ALL marker, and the dialog's buttons clear it. The
 * header reports its measured pixel height back to the screen, which uses it for the list's top
 * padding and edge fade so rows scroll under the bar. IconTap provides the 48dp round buttons used
 * for back and for per-row delete.
 */
package ir.jalvara.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource

import ir.jalvara.core.ConversationSummary
import ir.jalvara.core.Copy
import ir.jalvara.core.HColor
import ir.jalvara.core.HIcon
import ir.jalvara.core.HRadius
import ir.jalvara.core.faProse
import ir.jalvara.core.fmtStamp
import ir.jalvara.core.hText
import ir.jalvara.core.paper
import ir.jalvara.kit.GlassBar
import ir.jalvara.kit.HChip
import ir.jalvara.kit.InkButton
import ir.jalvara.kit.SoftButton

/**
 * Stored in the confirmation state in place of a conversation id to mean "delete everything"; the
 * dialog tells the two cases apart by comparing the stored value against it.
 */
private const val ALL = "*"

/**
 * Conversations are shown in the order given, and their ids are used both as list keys and as the
 * value handed to onOpen and onDelete.
 */
@Composable
fun HistoryScreen(
    conversations: List<ConversationSummary>,
    haze: HazeState,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
    onDelete: (String) -> Unit,
    onDeleteAll: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Destructive actions never run on a single tap: the id (or ALL) waits here until confirmed.
    var confirm by rememberSaveable { mutableStateOf<String?>(null) }
    // The handler is enabled only while a confirmation is pending, so other back presses fall
    // through to handlers further out.
    BackHandler(enabled = confirm != null) { confirm = null }
    // Rows are padded below the glass bar's measured height.
    var headerHeight by remember { mutableIntStateOf(0) }
    // headerHeight is 0 until the bar's first onSizeChanged, so the first frame pads the list by
    // only 12dp. For example, a 180px bar at density 3 later becomes 60dp, giving 72dp of top
    // padding.
    val top = with(LocalDensity.current) { headerHeight.toDp() }
    // Clear the navigation bar at the bottom of the list.
    val bottomPad = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // The status bar inset in pixels, for the top fade.
    val statusTopPx = WindowInsets.statusBars.getTop(LocalDensity.current).toFloat()

    // Children stack in declaration order: the list at the bottom, the glass bar over it, then the
    // scrim and dialog over both.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // hazeSource marks the list as the content the GlassBar blurs. fadeEdges receives the
        // status bar inset and the header height in pixels as lambdas rather than fixed values.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .fadeEdges({ statusTopPx }, { headerHeight.toFloat() })
                .hazeSource(haze),
            contentPadding = PaddingValues(start = 16.dp, top = top + 12.dp, end = 16.dp, bottom = bottomPad + 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The privacy note is always the first item, whether or not there are conversations.
            item(content = HistoryNotes.privacyNote)
            // With no conversations only the empty-state note appears, so the delete-all chip
            // cannot be reached when there is nothing to delete.
            if (conversations.isEmpty()) {
                item(content = HistoryNotes.emptyHistory)
            } else {
                // A delete-everything control; it asks for confirmation first.
                item {
                    // Tapping only records ALL; nothing is deleted until the dialog's confirm
                    // button is pressed.
                    HChip(
                        text = Copy.historyDeleteAll,
                        onClick = { confirm = ALL },
                        icon = "trash-2",
                    )
                }
                // Keying by id keeps each row's identity when others are removed. Ids must be
                // unique, because LazyColumn rejects duplicate keys.
                items(conversations, key = { it.id }) { summary ->
                    HistoryRow(summary, onOpen, onDelete = { confirm = it })
                }
            }
        }

        // The sticky header; its measured height pads the list.
        GlassBar(
            haze,
            Modifier
                .fillMaxWidth()
                .onSizeChanged { headerHeight = it.height }
                .statusBarsPadding()
                .padding(start = 16.dp, top = 12.dp, end = 16.dp),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconTap("chevron-left", Copy.back, onBack, flip = true)
                // weight(1f) gives the title whatever width the back button leaves, and it
                // ellipsizes to a single line.
                BasicText(
                    Copy.history,
                    modifier = Modifier.weight(1f).padding(end = 12.dp),
                    style = hText(18.sp, FontWeight.W700, 1.2f, HColor.ink),
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
            }
        }

        // target is either a conversation id or ALL; the dialog's text and action are both chosen
        // from that single comparison.
        confirm?.let { target ->
            val all = target == ALL
            // A dimmed scrim behind the dialog; tapping it cancels.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(HColor.ink.copy(alpha = 0.35f))
                    .clickable(role = Role.Button) { confirm = null }
                    .clearAndSetSemantics {
                        // clearAndSetSemantics replaces the scrim's merged semantics, so
                        // accessibility services announce it as a cancel action rather than a bare
                        // button.
                        contentDescription = Copy.cancel
                        // Returning true reports the accessibility click as handled.
                        onClick { confirm = null; true }
                    },
            )
            Column(
                modifier = Modifier.align(Alignment.Center).padding(24.dp).fillMaxWidth()
                    .paper(RoundedCornerShape(HRadius.block)).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The prompt wording switches between single and delete-all confirmation.
                BasicText(
                    if (all) Copy.historyDeleteAllConfirm
                    else Copy.historyDeleteConfirm,
                    style = hText(16.sp, FontWeight.W500, 1.7f, HColor.ink),
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // confirm is cleared before the callback runs, closing the dialog. weight with
                    // fill = false lets the button stay at its content width while still yielding
                    // room to the cancel button.
                    InkButton(
                        if (all) Copy.historyDeleteAll else Copy.historyDelete,
                        { confirm = null; if (all) onDeleteAll() else onDelete(target) },
                        Modifier.weight(1f, fill = false),
                        "trash-2",
                    )
                    // Cancel only clears the pending target; no callback fires.
                    SoftButton(Copy.cancel, { confirm = null })
                }
            }
        }
    }
}

/**
 * Draws one conversation as a rounded card. The text area calls onOpen directly, while the
 * trailing button reports the id through onDelete, which HistoryScreen turns into a pending
 * confirmation.
 */
@Composable
private fun HistoryRow(summary: ConversationSummary, onOpen: (String) -> Unit, onDelete: (String) -> Unit) {
    // The text area opens the conversation; the trailing button asks to delete it.
    Row(
        modifier = Modifier.fillMaxWidth().paper(RoundedCornerShape(HRadius.inner)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column leaves the trash button its full 48dp. clip precedes clickable so
        // the ripple follows the rounded corners, and 64dp is the row's minimum height.
        Column(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 64.dp)
                .clip(RoundedCornerShape(HRadius.inner))
                .clickable(role = Role.Button) { onOpen(summary.id) }
                .padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        ) {
            // Titles may take up to two lines before ellipsizing.
            BasicText(
                faProse(summary.title), style = hText(16.sp, FontWeight.W600, 1.5f, HColor.ink),
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // Joins the turn count and the formatted update time on one muted line.
            BasicText(
                "${Copy.turns(summary.turnCount)} · ${fmtStamp(summary.updatedAt)}",
                style = hText(13.sp, color = HColor.muted),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        IconTap("trash-2", Copy.historyDelete, { onDelete(summary.id) })
    }
}

/** A 48dp tappable icon with an accessible label. */
@Composable
private fun IconTap(icon: String, description: String, onClick: () -> Unit, flip: Boolean = false) {
    Box(
        Modifier
            .size(48.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .clearAndSetSemantics {
                // This single semantics node replaces the icon's own, giving screen readers one
                // label, the button role and a click action that reports itself handled.
                contentDescription = description; role = Role.Button; onClick { onClick(); true }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The icon is drawn at 20dp, centered inside the larger 48dp touch target.
        HIcon(icon, size = 20.dp, tint = HColor.ink, flip = flip)
    }
}
