/*
 * Parses a server-sent-events stream into a lazy sequence of typed events. Lines build up a frame
 * of an event name and data lines, and each blank line hands the frame to decode, which picks the
 * payload type by event name. Reading stops after the first Finished or Failed event. If the input
 * ends or throws IOException before that, a single Failed(Broken) closes the sequence.
 */
package ir.jalvara.data

import ir.jalvara.core.Done
import ir.jalvara.core.ErrorEvent
import ir.jalvara.core.ErrorKind
import ir.jalvara.core.Part
import ir.jalvara.core.ReviewEvent
import ir.jalvara.core.RouteEvent
import ir.jalvara.core.StepEvent
import ir.jalvara.core.hJson

import java.io.IOException

import kotlin.sequences.Sequence
import kotlin.sequences.sequence

import okio.BufferedSource

/**
 * Finished and Failed are the terminal events, and sseEvents stops reading after either one.
 */
val SseEvent.isFinal: Boolean get() = this is SseEvent.Finished || this is SseEvent.Failed

private fun decode(event: String, raw: String): SseEvent? = try {
    when (event) {
        "step" -> SseEvent.Step(hJson.decodeFromString<StepEvent>(raw))
        "part" -> SseEvent.PartEv(hJson.decodeFromString<Part>(raw))
        "review" -> SseEvent.Review(hJson.decodeFromString<ReviewEvent>(raw))
        "done" -> SseEvent.Finished(hJson.decodeFromString<Done>(raw))
        "route" -> SseEvent.Route(hJson.decodeFromString<RouteEvent>(raw))
        "error" -> {
            val e = hJson.decodeFromString<ErrorEvent>(raw)
            // Any error kind other than "cap", including a missing or unknown one, becomes a
            // server error.
            SseEvent.Failed(
                if (e.kind == "cap") ErrorKind.Cap else ErrorKind.Server,
                e.message,
            )
        }
        else -> null // unknown event types are ignored
    }
} catch (ex: IllegalArgumentException) {
    null // malformed payloads are skipped instead of ending the stream
}

fun sseEvents(source: BufferedSource): Sequence<SseEvent> = sequence {
    var event = "message"
    val data = ArrayList<String>()
    var final = false

    // Decodes the pending frame with its event name, then resets both for the next frame.
    fun dispatch(): SseEvent? {
        // A frame with no data lines gives null, so frames holding only comments or an event name
        // yield nothing.
        val text = data.takeIf { it.isNotEmpty() }?.joinToString("\n")
        val decoded = text?.let { decode(event, it) }
        // The reset runs even when decoding fails, so a bad frame's event name never carries over
        // to the next frame.
        event = "message"
        data.clear()
        return decoded
    }

    try {
        while (true) {
            val line = source.readUtf8Line() ?: break
            when {
                line.isEmpty() -> {
                    val ev = dispatch()
                    if (ev != null) {
                        yield(ev)
                        if (ev.isFinal) { final = true; break }
                    }
                }
                line.startsWith(":") -> Unit
                line.startsWith("event:") -> event = line.substring(6).trim()
                // Only one leading space is stripped, so "data:  x" stores " x". Several data
                // lines in one frame are joined with newlines.
                line.startsWith("data:") -> data.add(line.substring(5).removePrefix(" "))
            }
        }
        // A final frame that has no trailing blank line is still decoded when the input ends.
        if (!final) dispatch()?.let { yield(it); final = it.isFinal }
    } catch (_: IOException) {
        // connection cut → one surfaced error, no raw stack
    }
    // This is also reached when the input ends cleanly without a terminal event.
    if (!final) yield(SseEvent.Failed(ErrorKind.Broken))
}
