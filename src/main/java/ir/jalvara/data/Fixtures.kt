/*
 * Chooses a fixture name from a chat message by keyword rules, and replays a fixture input stream
 * as paced SSE events read on the IO dispatcher.
 */
package ir.jalvara.data

import ir.jalvara.core.ErrorKind

import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn

import okio.buffer
import okio.source

/** Fixture selection by Persian keyword rules. */
fun fixtureName(message: String): String {
    val t = message.trim()
    // Branches are tried in order and the first match wins; unmatched text falls through to multi.
    return when {
        t == "خطا" -> "error"
        t == "سقف" -> "cap"
        t == "بخش ناموفق" -> "failed-part"
        // The zero-width non-joiners must appear exactly for this match.
        t == "همه\u200cی کارت\u200cها" -> "all-blocks"
        "(^|\\s)کند($|\\s)".toRegex().containsMatchIn(t) -> "no-results"
        t.contains("نزدیک") || t.contains("مکان") -> "ask"
        t == "سلام" -> "reply"
        t == "سفر" -> "ask"
        t == "قطع" -> "broken"
        else -> "multi"
    }
}

/** Replays one fixture stream as SSE events. */
fun fixtureEvents(input: InputStream?): Flow<SseEvent> {
    // A null stream yields a single network failure rather than throwing.
    if (input == null) {
        return flowOf(SseEvent.Failed(ErrorKind.Network))
    }
    return flow {
        input.source().buffer().use { source ->
            for (event in sseEvents(source)) {
                // The delay precedes every event, including the first.
                delay(250) // visible pacing so streaming is watchable
                emit(event)
            }
        }
    }.flowOn(Dispatchers.IO)
}
