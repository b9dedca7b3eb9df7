/*
 * Renders one chat answer in Compose. PartView lays out a heading row, then either a no-results
 * message or the answer prose, followed by the part's blocks, a footer of sources, notes and a
 * share chip, and finally the follow-up question chips. AnswerText uses answerLines to turn the
 * answer string into paragraphs and bulleted rows. It wraps them all in a single
 * SelectionContainer. Taps leave this code by three routes: linked source names call openLink, the
 * share chip builds a plain-text send intent through share, and follow-up chips hand the raw
 * question to the caller's onSend. PaperStyle and NoteStyle are shared by every composable here,
 * so answer text and footnotes keep one typography.
 */
package ir.jalvara.chat

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.jalvara.blocks.BlockView
import ir.jalvara.core.Copy
import ir.jalvara.core.FlowRef
import ir.jalvara.core.HColor
import ir.jalvara.core.HIcon
import ir.jalvara.core.LocalReduceMotion
import ir.jalvara.core.Part
import ir.jalvara.core.faProse
import ir.jalvara.core.fmtTime
import ir.jalvara.core.hText
import ir.jalvara.core.openLink
import ir.jalvara.core.safeUrl
import ir.jalvara.kit.HChip
import ir.jalvara.kit.Orb

/* ── one answer ─────────────────────────────────────────────────────────── */

/** The answer body is reading material: a larger size and a relaxed
 *  line-height (1.9). */
private val PaperStyle = hText(16.48.sp, FontWeight.W400, 1.9f, HColor.ink)

/** Footnotes under an answer. */
private val NoteStyle = hText(14.sp, color = HColor.faint)

/**
 * Draws a single footnote line in NoteStyle. The caller's modifier is passed through unchanged.
 */
@Composable
fun Note(text: String, modifier: Modifier = Modifier) {
    BasicText(text, modifier, style = NoteStyle)
}

/** Answer prose is selectable so readers can copy it. */
@Composable fun PaperText(text: String, modifier: Modifier = Modifier) {
    // fillMaxWidth is chained after the caller's modifier, so any size or padding the caller sets
    // is applied first.
    SelectionContainer { BasicText(text, modifier.fillMaxWidth(), style = PaperStyle) }
}

/** The answer prose, split by [answerLines] into paragraphs and bulleted
 *  groups; every line goes through [faProse] and is selectable. */
@Composable private fun AnswerText(text: String) {
    // One SelectionContainer wraps the whole column rather than each line. This lets a single
    // selection run across paragraphs and bullet items.
    SelectionContainer {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A Para becomes one full-width text. A Bullets group becomes a nested column indented
            // 4dp, with its items 4dp apart.
            answerLines(text).forEach { ln ->
                when (ln) {
                    is AnswerLine.Para ->
                        BasicText(faProse(ln.text), Modifier.fillMaxWidth(), style = PaperStyle)
                    is AnswerLine.Bullets -> Column(
                        Modifier.padding(start = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The bullet row adds a 2dp gap, the 7dp dot and a 9dp gap, so item text
                        // starts 18dp past the 4dp indent, 22dp from the column edge. The row
                        // aligns to Top, so the dot's 13dp top padding puts it beside the item's
                        // first line even when the item wraps onto several lines.
                        ln.items.forEach { item ->
                            Row(verticalAlignment = Alignment.Top) {
                                Spacer(Modifier.width(2.dp))
                                // The bullet: a small filled ink circle.
                                Box(
                                    Modifier.padding(top = 13.dp).size(7.dp)
                                        .background(HColor.ink, CircleShape),
                                )
                                Spacer(Modifier.width(9.dp))
                                // weight(1f) gives the text all the width left after the bullet. A
                                // long item therefore wraps under its own first line instead of
                                // under the dot.
                                BasicText(faProse(item), Modifier.weight(1f), style = PaperStyle)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** A flow the answer belongs to: its icon and title in a wash-filled pill. */
@Composable private fun FlowTag(ref: FlowRef) {
    // clip comes before background so the wash fills only the pill shape. padding comes after
    // background, so the padding sits inside the coloured area.
    Row(
        Modifier.clip(CircleShape).background(HColor.wash)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HIcon(ref.icon, size = 16.dp, tint = HColor.deep)
        BasicText(ref.title, style = hText(13.12.sp, FontWeight.SemiBold, 1.5f, HColor.deep))
    }
}

/** Share a single answer. */
private fun share(context: Context, text: String) {
    // The subject is a fixed app string and the body is whatever text the caller built, sent as
    // text/plain.
    val i = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, "همه چی")
        .putExtra(Intent.EXTRA_TEXT, text)
    // With no share target installed the start throws; the failure is ignored.
    runCatching {
        // The chooser has no title. FLAG_ACTIVITY_NEW_TASK is required because LocalContext may
        // not be an Activity, and Android refuses to start an activity from a non-Activity context
        // without that flag.
        context.startActivity(Intent.createChooser(i, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** One answer: heading with time and flow tags, the body, blocks, sources,
 *  notes and share chip, then the suggested followups. */
@Composable fun PartView(
    part:        Part,
    question:    String,
    mode:        String,
    at:          Long?,
    showTrust:   Boolean,
    interactive: Boolean,
    busy:        Boolean,
    onSend:      (String) -> Unit,
) {
    val context = LocalContext.current
    // isEmptyPart is evaluated once per composition. It chooses the body branch below and also
    // decides whether the whole footer is shown.
    val empty = isEmptyPart(part)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        // The heading, its timestamp and the flow tags share one wrapped line.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the Orb subtree sees LocalReduceMotion set to true; the rest of the
            // answer keeps the surrounding value.
            CompositionLocalProvider(LocalReduceMotion provides true) { Orb() }
            Column {
                BasicText(
                    Copy.answerTitle,
                    Modifier.semantics { heading() },
                    style = hText(15.2.sp, FontWeight.SemiBold, 1.45f, HColor.ink),
                )
                // Shown only when the answer carries a positive timestamp.
                if (at != null && at > 0) {
                    BasicText(
                        Copy.fetchedAt(fmtTime(at)),
                        style = hText(14.sp, FontWeight.W400, 1.45f, HColor.muted),
                    )
                }
            }
            // Each flow gets one tag, in list order. The FlowRow moves tags to a new line when
            // they overflow the width.
            part.flows.forEach { FlowTag(it) }
        }
        // An empty part gets a bold "nothing found" line and the no-results body.
        if (empty) {
            SelectionContainer {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The copy changes only the weight, so this line keeps PaperStyle's size, line
                    // height and ink colour.
                    BasicText(Copy.noResults.title, style = PaperStyle.copy(fontWeight = FontWeight.Bold))
                    // The question and the site names from siteNames(part) are handed to
                    // Copy.noResults.body to build the message text.
                    BasicText(Copy.noResults.body(question, siteNames(part)), style = PaperStyle)
                }
            }
        } else if (part.answer.isNotBlank()) AnswerText(part.answer)
        // Blocks render for both empty and non-empty parts. A non-empty part with a blank answer
        // shows only its blocks.
        part.blocks.forEach { BlockView(it, Modifier.fillMaxWidth()) }
        // Sources, notes and the share chip; an empty part shows none of them.
        if (!empty) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (part.sources.isNotEmpty()) {
                    // Source names wrap instead of being clipped.
                    val style = hText(13.6.sp, FontWeight.W400, 1.5f, HColor.muted)
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        itemVerticalAlignment = Alignment.CenterVertically,
                    ) {
                        BasicText("منبع:", style = style)
                        // The index is used only for separators. With three sources, commas follow
                        // indexes 0 and 1 but not the last name.
                        part.sources.forEachIndexed { i, s ->
                            // A linked name gets a 44dp minimum touch target with
                            // button semantics; the comma stays outside it.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The linked branch is chosen when safeUrl returns non-null.
                                // Otherwise the name is plain text and has no click handling.
                                if (safeUrl(s.url) != null) Box(
                                    Modifier
                                        .heightIn(min = 44.dp)
                                        .widthIn(min = 44.dp)
                                        .clickable(role = Role.Button) { openLink(context, s.url) }
                                        .padding(horizontal = 4.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // Linked names read in deep with an underline.
                                    BasicText(
                                        iso(s.name),
                                        style = style.copy(
                                            color = HColor.deep,
                                            textDecoration = TextDecoration.Underline,
                                        ),
                                    )
                                } else BasicText(iso(s.name), style = style)
                                // lastIndex is size − 1, so a single source never gets a comma.
                                if (i < part.sources.lastIndex) BasicText("،", style = style)
                            }
                        }
                    }
                }
                // A price or stock level was quoted.
                if (hasPrices(part)) {
                    Note(
                        Copy.disclaimer,
                    )
                }
                // The answer touches on medical or legal matters.
                if (needsGuidance(part)) {
                    Note(
                        Copy.guidance,
                    )
                }
                // showTrust comes from the caller; nothing in this composable derives it.
                if (showTrust) {
                    Note(
                        Copy.trust,
                    )
                }
                // The lambda is rebuilt only when context, part, question, at or mode changes. The
                // currentTimeMillis fallback for a null at sits inside the lambda, so it is read
                // at each tap, not at composition.
                val onShare = remember(context, part, question, at, mode) {
                    { share(context, shareText(part, question, at ?: System.currentTimeMillis(), mode)) }
                }
                HChip(Copy.share, onClick = onShare, icon = "share-2")
            }
        }
        // Suggested next questions: at most 4, shown only when the surface
        // accepts input, and disabled while busy.
        val followups = part.followups.take(4)
        // take(4) shows the first four in list order; with six followups, items 4 and 5 are
        // dropped. When interactive is false, the section is skipped entirely.
        if (interactive && followups.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                BasicText(
                    Copy.followLabel,
                    style = hText(13.6.sp, FontWeight.SemiBold, 1.5f, HColor.muted),
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // faProse is applied to the label only. onSend always receives the
                    // untransformed question string.
                    followups.forEach { q ->
                        val text = faProse(q)
                        // Keying on onSend and q keeps the same click lambda across
                        // recompositions, and a new caller callback still replaces it.
                        val onClick = remember(onSend, q) { { onSend(q) } }
                        // While busy the chips stay visible but disabled, so they cannot start a
                        // new send.
                        HChip(text, onClick = onClick, enabled = !busy, icon = "sparkles")
                    }
                }
            }
        }
    }
}

/** An error line with an optional bold title. */
fun errLabel(title: String?, body: String): AnnotatedString = buildAnnotatedString {
    // A null title yields just the body. With title "A" and body "B", the result is "A\nB" with
    // only "A" in bold.
    if (title != null) { withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(title) }; append("\n") }
    append(body)
}
