/*
 * Lays out the floating top bar as a glass capsule, with a title group at the start and action
 * buttons at the end. Screen width, read from the current configuration, chooses compact sizes.
 * The chatting flag decides whether the new chat button is shown. Taps go straight to the caller's
 * callbacks, and the bar holds no state of its own.
 */
package ir.jalvara.kit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import ir.jalvara.core.Copy

/**
 * Icon key for the history button; the new chat button passes its icon key inline instead.
 */
private const val HISTORY_ICON = "history"

/** Floating top bar: mark and title, history, and new chat in one glass capsule. */
@Composable
fun TopBar(
    haze: HazeState,
    chatting: Boolean,
    onNewChat: () -> Unit,
    onHistory: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Narrow screens get a smaller title and a text-only new chat button.
    val compact = LocalConfiguration.current.screenWidthDp <= 420
    // The caller's modifier comes first, then full width and 16dp side padding keep the capsule
    // clear of the screen edges.
    GlassBar(
        haze,
        modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 12.dp, end = 16.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(4.dp),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically,
        ) {
            // weight(1f, false) lets the title group shrink to leave the buttons their room
            // without stretching to fill spare width, so a long title ends in an ellipsis.
            Row(
                Modifier
                    .weight(1f, false)
                    .heightIn(min = 44.dp)
                    .padding(start = 2.dp, end = 8.dp),
                Arrangement.spacedBy(if (compact) 8.dp else 10.dp),
                Alignment.CenterVertically,
            ) {
                Mark()
                BasicText(
                    text = "همه چی",
                    style = kitText(if (compact) 16.8f else 18f, 700, lineHeight = 1.2f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The history button is always shown as a round, icon-only button, so its
                // description is its only label.
                SoftImpl(null, onHistory, icon = HISTORY_ICON, description = Copy.history, round = true)
                // On a 420dp-wide screen compact is true, so this button shows text only with
                // padding 10 instead of the plus icon with padding 12.
                if (chatting) {
                    SoftImpl(
                        Copy.newChat,
                        onNewChat,
                        icon = if (compact) null else "plus",
                        hPad = if (compact) 10 else 12,
                        fontSize = 14.08f,
                    )
                }
            }
        }
    }
}
