/*
 * Folds streamed server events into an immutable Turn, where each handler returns a changed copy,
 * and shapes finished turns for the model's history and for storage. apply sends each SseEvent to
 * one handler. withDone closes the turn, while failed and stopped end it in other ways.
 * buildHistory and turnsToSave both read only Done turns.
 */
package ir.jalvara.data

import ir.jalvara.core.Done
import ir.jalvara.core.ErrorKind
import ir.jalvara.core.HistoryItem
import ir.jalvara.core.Part
import ir.jalvara.core.ProgressRow
import ir.jalvara.core.ReviewEvent
import ir.jalvara.core.RouteEvent
import ir.jalvara.core.StepEvent
import ir.jalvara.core.StepStatus
import ir.jalvara.core.Turn
import ir.jalvara.core.TurnError
import ir.jalvara.core.TurnStatus
import ir.jalvara.core.hJson
import kotlinx.serialization.builtins.ListSerializer

/**
 * Counted in turns, so history holds up to twelve items, one user and one assistant item per turn.
 */
private const val KEEP_TURNS = 6
private const val MAX_TURNS = 10
/**
 * Measured in characters of the hJson string, not in bytes.
 */
private const val MAX_TURNS_CHARS = 300_000

// يبني السجلّ من آخر الأدوار المكتملة؛ الردّ الطويل يُقصّ من الوسط.
fun buildHistory(turns: List<Turn>): List<HistoryItem> {
    val out = mutableListOf<HistoryItem>()
    for (t in turns.filter { it.status == TurnStatus.Done }.takeLast(KEEP_TURNS)) {
        // Picks the first source that gives text: the ask question, then a non-empty reply, then
        // the non-empty part answers joined by blank lines.
        var reply = t.ask?.question ?: t.reply?.ifEmpty { null } ?: t.parts
            .mapNotNull { p -> p.answer.ifEmpty { null } }
            .joinToString("\n\n")
        val memo = t.memo
        // The memo is appended only when the reply does not already contain it.
        if (memo != null && memo.isNotEmpty() && memo !in reply) {
            reply = if (reply.isNotEmpty()) "$reply\n\n$memo" else memo
        }
        // A turn with no text is skipped whole, so its user message is never sent alone.
        if (reply.isEmpty()) continue
        // A 5000-character reply keeps its first 2000 and last 1400 characters around a
        // 3-character marker, giving 3403.
        if (reply.length > 3500) reply = reply.take(2000) + "\n…\n" + reply.takeLast(1400)
        out += HistoryItem(role = "user", content = t.user)
        out += HistoryItem(role = "assistant", content = reply)
    }
    return out
}

fun Turn.withRoute(e: RouteEvent): Turn =
    copy(routeKind = e.kind, routeFlows = e.parts.flatMap { it.flows }.distinctBy { it.id }, routeCount = e.parts.size)

fun Turn.withStep(e: StepEvent): Turn {
    // Rows are keyed by part and label, so one label in two parts gives two rows. A repeated key
    // changes only the status and keeps the first site.
    val key = "${e.part}:${e.label}"
    val row = ProgressRow(key, e.label, e.site, e.status)
    val next = when {
        progress.none { it.key == key } -> progress + row
        else -> progress.map { if (it.key == key) it.copy(status = e.status) else it }
    }
    return copy(progress = next)
}

fun Turn.withReview(e: ReviewEvent): Turn = copy(reviewing = if (e.status == "ok") null else e.status)

fun Turn.withPart(p: Part, now: Long): Turn {
    val list = when {
        // A new id is appended, while a known id is replaced where it stands, so order is kept.
        parts.none { it.id == p.id } -> parts + p
        else -> parts.map { if (it.id == p.id) p else it }
    }
    // partAt keeps the time an id was first seen, and later updates leave it unchanged.
    return copy(parts = list, partAt = partAt + (p.id to (partAt[p.id] ?: now)))
}

/**
 * Steps still at Start are closed as Done. Parts, and partAt with them, are replaced only when
 * Done brings some.
 */
fun Turn.withDone(d: Done, now: Long): Turn = copy(
    status = TurnStatus.Done, routeKind = d.kind,
    progress = progress.map { if (it.status == StepStatus.Start) it.copy(status = StepStatus.Done) else it },
    parts = if (d.parts.isNotEmpty()) d.parts else parts,
    ask = d.ask, reply = d.reply, memo = d.memo, reviewing = null,
    partAt = if (d.parts.isNotEmpty()) d.parts.associate { it.id to (partAt[it.id] ?: now) } else partAt,
    ms = d.ms,
)

fun Turn.failed(kind: ErrorKind, message: String = ""): Turn = copy(status = TurnStatus.Error, reviewing = null, error = TurnError(kind, message))

fun Turn.stopped(): Turn = copy(status = TurnStatus.Stopped, reviewing = null)

fun Turn.apply(e: SseEvent, now: Long): Turn = when (e) {
    is SseEvent.Route -> withRoute(e.e)
    is SseEvent.Step -> withStep(e.e)
    is SseEvent.Review -> withReview(e.e)
    is SseEvent.PartEv -> withPart(e.part, now)
    is SseEvent.Finished -> withDone(e.done, now)
    is SseEvent.Failed -> failed(e.kind, e.message)
}

// يسقط الأقدم حتّى تدخل الحمولة تحت السقف؛ إن تجاوزه دورٌ واحدٌ وحده لا يُحفظ شيء.
fun turnsToSave(turns: List<Turn>): List<Turn> {
    var kept = turns.filter { it.status == TurnStatus.Done }.takeLast(MAX_TURNS)
    fun size() = hJson.encodeToString(ListSerializer(Turn.serializer()), kept).length
    // Drops the oldest turn one at a time and re-encodes the whole list for each check, but never
    // drops below one turn here.
    while (kept.size > 1 && size() > MAX_TURNS_CHARS) kept = kept.drop(1)
    // Empty input returns empty.
    return if (kept.isNotEmpty() && size() > MAX_TURNS_CHARS) emptyList() else kept
}
