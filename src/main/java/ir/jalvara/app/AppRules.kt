package ir.jalvara.app

import ir.jalvara.core.Draft
import ir.jalvara.core.Turn
import ir.jalvara.core.TurnStatus

/** Longest shared-in text kept as a draft. */
const val SHARED_MAX = 2000

/** The screen to show: History wins over Chat, Chat over Home. */
fun screenFor(chatting: Boolean, history: Boolean): Screen = when {
    // Checked first, so History shows even when chatting is also true.
    history -> Screen.History
    chatting -> Screen.Chat
    else -> Screen.Home
}

/** A conversation whose last exchange failed or was stopped gets its
 *  prompt re-typed as the draft, so the unfinished ask isn't silently
 *  abandoned. Otherwise the kept draft stays. */
fun dockDraft(turns: List<Turn>, kept: Draft?): Draft? {
    val last = turns.lastOrNull()
    val unfinished = last != null &&
        (last.status == TurnStatus.Error || last.status == TurnStatus.Stopped)
    return if (unfinished) Draft(last.id, last.user) else kept
}

/** A shared-in string as the composer's draft: trimmed and clamped.
 *  Null for blank — an empty share is a dead end, not a draft. */
fun sharedText(raw: CharSequence?): String? {
    // Trimming before take keeps leading blanks from using the 2000-char budget; the second trim
    // drops whitespace the cut may leave at the end.
    val text = raw?.toString()?.trim()?.take(SHARED_MAX)?.trim()
    return text?.ifEmpty { null }
}
