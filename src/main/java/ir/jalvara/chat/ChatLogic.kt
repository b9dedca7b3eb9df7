/*
 * Turns a chat Turn and its answer Parts into values for display: the live status line, per-site
 * progress pills, error and stop cards, topic and trust flags, answer paragraphs with bullet
 * groups, and a plain-text share message with a link. No function here keeps state between calls;
 * each reads only its arguments and the shared copy and format helpers from the core package.
 * Progress events in turn.progress feed currentLine, siteStates, failedSites and liveText.
 * shareText builds on blockSummary for each block, then on shareUrl, which relies on
 * encodeComponent.
 */
package ir.jalvara.chat

import ir.jalvara.core.Block
import ir.jalvara.core.CardsBlock
import ir.jalvara.core.ChartBlock
import ir.jalvara.core.Copy
import ir.jalvara.core.ErrorKind
import ir.jalvara.core.Fmt
import ir.jalvara.core.ListBlock
import ir.jalvara.core.NO_MODE
import ir.jalvara.core.Part
import ir.jalvara.core.StatsBlock
import ir.jalvara.core.StepStatus
import ir.jalvara.core.TableBlock
import ir.jalvara.core.Turn
import ir.jalvara.core.TurnStatus
import ir.jalvara.core.errText
import ir.jalvara.core.fmtParts
import ir.jalvara.core.fmtStamp
import ir.jalvara.core.fmtValue
import ir.jalvara.core.modeName

import java.net.URLEncoder

import kotlinx.serialization.json.JsonPrimitive

const val SHARE_BASE = "https://share.example/app/"
/**
 * showSlow compares whole elapsed seconds after integer division, so 19999 ms gives 19 and stays
 * false, while 20000 ms gives true.
 */
const val SLOW_AFTER_SECS = 20

// متن رو بین FSI و PDI می‌ذاره تا جهتش از متن دوروبر جدا بمونه.
fun iso(s: String): String = "\u2068$s\u2069"

// متن خط زنده کنار نشان چرخنده.
fun currentLine(turn: Turn): String {
    // Checks run in a fixed order: the checking state, the fixing state, the latest progress
    // label, the route count, then the default line. A review state therefore hides any progress
    // events.
    if (turn.reviewing == "checking") return "\u06cc\u0647 \u0628\u0627\u0631 \u062f\u06cc\u06af\u0647 \u062c\u0648\u0627\u0628 \u0631\u0648 \u0686\u06a9 \u0645\u06cc\u200c\u06a9\u0646\u06cc\u0645\u2026"
    if (turn.reviewing == "fixing") return "\u062f\u0627\u0631\u06cc\u0645 \u06cc\u0647 \u0645\u0648\u0631\u062f \u0631\u0648 \u062f\u0631\u0633\u062a \u0645\u06cc\u200c\u06a9\u0646\u06cc\u0645\u2026"
    val last = turn.progress.lastOrNull()
    if (last != null) return Copy.progress.searching(last.label)
    // A routeCount of 0 or 1 falls through to the default line.
    if (turn.routeCount > 1) return Copy.progress.multi(turn.routeCount)
    return "\u062f\u0627\u0631\u06cc\u0645 \u0633\u0624\u0627\u0644\u062a\u0648\u0646 \u0631\u0648 \u0628\u0631\u0631\u0633\u06cc \u0645\u06cc\u200c\u06a9\u0646\u06cc\u0645\u2026"
}

// گروه وضعیت هر سایت از رویداد progress — «در حال/انجام/نشد».
fun siteStates(turn: Turn): List<SitePill> {
    // LinkedHashMap keeps sites in the order of their first event, so the pills keep that order;
    // events with an empty site are skipped.
    val bySite = LinkedHashMap<String, MutableList<StepStatus>>()
    for (e in turn.progress) {
        if (e.site.isNotEmpty()) bySite.getOrPut(e.site) { mutableListOf() }.add(e.status)
    }
    // Start wins if present, otherwise Done, otherwise Error; for example, events [Done, Error]
    // for one site give a Done pill.
    return bySite.map { (site, evs) ->
        val status =
            if (evs.contains(StepStatus.Start)) StepStatus.Start
            else if (evs.contains(StepStatus.Done)) StepStatus.Done
            else StepStatus.Error
        SitePill(site, status)
    }
}

// چندتا سایت خونده شد.
fun readCount(pills: List<SitePill>): Int = pills.count { it.status == StepStatus.Done }

// متن گذشتهٔ یک خط پیشرفت
fun pastLabel(label: String, status: StepStatus): String {
    if (status == StepStatus.Start) return label
    // Labels for finished or failed steps lose the leading phrase matched by the regex and one
    // trailing ellipsis (U+2026); other labels pass through unchanged.
    return label.replace(Regex("^در حال\\s+"), "").removeSuffix("\u2026")
}

// آیکن و واژهٔ وضعیت هر خط پیشرفت.
fun statusIcon(s: StepStatus): String = when (s) {
    StepStatus.Start -> "loader"
    StepStatus.Done -> "circle-check"
    StepStatus.Error -> "triangle-alert"
}

fun statusWord(s: StepStatus): String = when (s) {
    StepStatus.Start -> "در حال انجام"
    StepStatus.Done -> "انجام شد"
    StepStatus.Error -> "انجام نشد"
}

// بعد از SLOW_AFTER_SECS ثانیه نشان آهستگی نشون داده می‌شه.
fun showSlow(nowMs: Long, startedAt: Long): Boolean = (nowMs - startedAt) / 1000 >= SLOW_AFTER_SECS

// متن کوتاه وضعیت نوبت برای نمایش زنده.
fun liveText(t: Turn?): String {
    if (t == null) return ""
    // The streaming case uses the same progress branch as currentLine but ignores the review state
    // and routeCount.
    if (t.status == TurnStatus.Streaming) return t.progress.lastOrNull()?.let { Copy.progress.searching(it.label) } ?: "\u062f\u0627\u0631\u06cc\u0645 \u0633\u0624\u0627\u0644\u062a\u0648\u0646 \u0631\u0648 \u0628\u0631\u0631\u0633\u06cc \u0645\u06cc\u200c\u06a9\u0646\u06cc\u0645\u2026"
    // A turn with no error object falls back to the Server error copy. Any other status, including
    // a completed turn, reaches Copy.ready.
    if (t.status == TurnStatus.Error) return errText(t.error?.kind ?: ErrorKind.Server).title
    if (t.status == TurnStatus.Stopped) return Copy.err.stopped.title
    return Copy.ready
}

// کارت خطا یا توقف؛ برای خطای Server و Rate اگه پیامی از سرور اومده باشه همون بدنه می‌شه.
fun errCard(t: Turn): ErrCard {
    val stopped = t.status == TurnStatus.Stopped
    val kind = t.error?.kind
    val e = if (stopped) Copy.err.stopped else errText(kind ?: ErrorKind.Server)
    val msg = t.error?.message.orEmpty()
    // The server message replaces the stock body only for Server or Rate errors, never for a
    // stopped turn. A message made only of whitespace still counts as non-empty.
    val body = if (!stopped && (kind == ErrorKind.Server || kind == ErrorKind.Rate) && msg.isNotEmpty()) msg else e.body
    // An empty button text becomes null. dismissOnly is true only for Rate and Busy errors, and
    // calm only for stopped turns.
    return ErrCard(
        icon = if (stopped) "info" else "triangle-alert",
        title = e.title,
        body = body,
        button = e.button.ifEmpty { null },
        dismissOnly = !stopped && (kind == ErrorKind.Rate || kind == ErrorKind.Busy),
        calm = stopped,
    )
}

// سایت‌هایی که خط پیشرفتشون خطا خورده؛ تکراری‌ها پاک می‌شن.
fun failedSites(t: Turn): List<String> =
    t.progress.filter { it.status == StepStatus.Error && it.site.isNotEmpty() }
        .map { it.site }.distinct()

// یادداشت سایت‌های ناموفق؛ برای نوبتی که خودش خطا خورده نشون داده نمی‌شه.
fun failedNote(t: Turn): String? {
    // An errored turn already shows its own card, so no note is added; a turn with no failed sites
    // also gets null.
    if (t.status == TurnStatus.Error) return null
    val names = failedSites(t).takeIf { it.isNotEmpty() } ?: return null
    return names.joinToString(separator = "؛ ") { Copy.stepFailed(it) }
}

// نام تاپیک؛ حالت خانه (hamechi) نشونی نداره.
fun topicLine(t: Turn): String? {
    // Both NO_MODE and a mode whose name is empty give null.
    if (t.mode == NO_MODE) return null
    val name = modeName(t.mode)
    return name.ifEmpty { null }
}

// نوار اعتماد فقط روی اولین بخش سالمِ نوبت اول.
fun showTrust(isFirstTurn: Boolean, parts: List<Part>, index: Int): Boolean {
    if (!isFirstTurn) return false
    // If every part failed, indexOfFirst returns -1, no index matches, and the bar stays hidden.
    val firstGood = parts.indexOfFirst { !it.failed }
    return index == firstGood
}

/**
 * Matches a trimmed line that starts with -, • or * followed by whitespace, and captures the rest
 * of the line as the item.
 */
private val BULLET = Regex("^[-\u2022*]\\s+(.*)$")

// متن جواب به پاراگراف‌ها و گروه‌های بولت شکسته می‌شه.
fun answerLines(text: String): List<AnswerLine> {
    val out = mutableListOf<AnswerLine>()
    var items: MutableList<String> = mutableListOf()
    // items gets a new list instead of being cleared, because the Bullets entry keeps a reference
    // to the old list; clearing would empty it.
    fun flush() {
        if (items.isNotEmpty()) out.add(AnswerLine.Bullets(items))
        items = mutableListOf()
    }
    // Splits on LF or CRLF. A blank line closes the open bullet group without adding a paragraph:
    // "a\n- x\n- y\n\nb" gives Para(a), Bullets[x, y], Para(b).
    for (raw in text.split(Regex("\r?\n"))) {
        val l = raw.trim()
        val m = BULLET.find(l)
        if (m != null) {
            items.add(m.groupValues[1])
            continue
        }
        flush()
        if (l.isNotEmpty()) out.add(AnswerLine.Para(l))
    }
    // Emits bullets that run to the end of the text.
    flush()
    return out
}

// آیا جواب قیمتی (تومان یا دلار) داره.
fun hasPrices(p: Part): Boolean =
    p.blocks.any { b ->
        when (b) {
            is CardsBlock -> b.items.any { it.price != null }
            is TableBlock -> b.columns.any { it.format == Fmt.Toman || it.format == Fmt.Usd }
            is StatsBlock -> b.items.any { it.format == Fmt.Toman || it.format == Fmt.Usd }
            else -> false
        }
    }

fun needsGuidance(p: Part): Boolean = p.flows.any { it.id == "health" || it.id == "law" }

fun isEmptyPart(p: Part): Boolean = p.answer.isBlank() && p.blocks.isEmpty()

fun siteNames(p: Part): String {
    val fromSources = p.sources.joinToString("، ") { it.name }
    return if (fromSources.isNotEmpty()) fromSources else p.flows.joinToString("، ") { it.title }
}

private fun money(price: Double): String {
    // Always formats as Toman; the unit, when present, goes after a space.
    val m = fmtParts(JsonPrimitive(price), Fmt.Toman)
    return if (m.unit != null) "${m.text} ${m.unit}" else m.text
}

// خلاصهٔ بلوک به فارسیِ خشک — برای متن اشتراک.
fun blockSummary(b: Block): String {
    val head = "${b.title}:"
    when (b) {
        is StatsBlock -> {
            val lines = listOf(head) + b.items.map { "${it.label}: ${fmtValue(it.value, it.format)}" }
            return lines.joinToString("\n")
        }
        is TableBlock -> {
            // Only the first two columns and the first five rows are used. A table with no columns
            // falls out of the when and returns just the heading.
            val c0 = b.columns.getOrNull(0)
            val c1 = b.columns.getOrNull(1)
            if (c0 != null) {
                val lines = listOf(head) + b.rows.take(5).map { r ->
                    fmtValue(r[c0.key], c0.format) + (if (c1 != null) ": ${fmtValue(r[c1.key], c1.format)}" else "")
                }
                return lines.joinToString("\n")
            }
        }
        is CardsBlock -> {
            val lines = listOf(head) + b.items.take(5).map { "${it.title}${it.price?.let { price -> ": ${money(price)}" } ?: ""}" }
            return lines.joinToString("\n")
        }
        is ListBlock -> {
            val lines = listOf(head) + b.items.take(5).map { it.title }
            return lines.joinToString("\n")
        }
        is ChartBlock -> return head
        else -> return ""
    }
    return head
}

// مثل encodeURIComponent: فاصله %20 می‌شه و ! ' ( ) ~ دست‌نخورده می‌مونن.
fun encodeComponent(s: String): String {
    // URLEncoder uses form encoding, turning a space into +. A literal + is already %2B, so the
    // swap is exact: "a b!" becomes "a+b%21" and then "a%20b!".
    return URLEncoder.encode(s, "UTF-8")
        .replace("+", "%20")
        .replace("%21", "!")
        .replace("%27", "'")
        .replace("%28", "(")
        .replace("%29", ")")
        .replace("%7E", "~")
}

fun shareUrl(question: String, mode: String): String {
    // The mode parameter is left out for NO_MODE, so q is always the last parameter.
    val modePart = if (mode == NO_MODE) "" else "mode=${encodeComponent(mode)}&"
    return "$SHARE_BASE?${modePart}q=${encodeComponent(question)}"
}

// متن اشتراک: جواب، خلاصهٔ بلوک‌ها، منبع‌ها و پیوند سؤال.
fun shareText(part: Part, question: String, at: Long, mode: String): String {
    val siteList = part.sources.joinToString("، ") { it.name }
    // The source line, with its formatted timestamp, appears only when the joined source names are
    // non-empty.
    val sourceLine = if (siteList.length > 0) Copy.shareSource(siteList, fmtStamp(at)) else ""
    // The answer, block summaries, source line and a fixed closing line are joined by blank lines,
    // and empty pieces are dropped. The share link is always appended after one more blank line.
    return (listOf(part.answer.trim()) + part.blocks.map { blockSummary(it) } + sourceLine + "\u0627\u06cc\u0646 \u0633\u0624\u0627\u0644 \u0631\u0648 \u062a\u0648 \u00ab\u0647\u0645\u0647 \u0686\u06cc\u00bb \u0628\u0628\u06cc\u0646\u06cc\u062f:")
        .filter { it.length > 0 }
        .joinToString(separator = "\n\n") + "\n\n${shareUrl(question, mode)}"
}
