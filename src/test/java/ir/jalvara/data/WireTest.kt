/*
 * Checks the network rules: mapping a failed HTTP status and body to an error kind, parsing an SSE
 * stream into typed events, and turning a refused connection into a failure event. Parsing reads
 * from an okio Buffer, so these tests need no server.
 */
package ir.jalvara.data

import ir.jalvara.core.ChatBody
import ir.jalvara.core.ErrorKind
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The HTTP and SSE rules the streaming rests on. */
class WireTest {
    /**
     * Feeds the text to the parser and collects every event the flow emits.
     */
    private fun events(text: String) = sseEvents(Buffer().writeUtf8(text)).toList()

    @Test
    fun httpFailureSortsEachStatus() {
        // For 429, a busy reason means Busy and otherwise Rate with the message; 502 with HTML,
        // 404 and 405 count as Down; the rest are Server, taking message before detail and none
        // when the body is not JSON or the message is not a string.
        assertEquals(SseEvent.Failed(ErrorKind.Rate, "آهسته"), httpFailure(429, "application/json", """{"message":"آهسته"}"""))
        assertEquals(SseEvent.Failed(ErrorKind.Busy), httpFailure(429, "application/json", """{"reason":"busy"}"""))
        assertEquals(SseEvent.Failed(ErrorKind.Down), httpFailure(502, "text/html", "<html>"))
        assertEquals(SseEvent.Failed(ErrorKind.Down), httpFailure(404, null, ""))
        assertEquals(SseEvent.Failed(ErrorKind.Down), httpFailure(405, "text/plain", ""))
        assertEquals(SseEvent.Failed(ErrorKind.Server, "پیام"), httpFailure(503, "application/json", """{"message":"پیام","detail":"جزئیات"}"""))
        assertEquals(SseEvent.Failed(ErrorKind.Server, "جزئیات"), httpFailure(400, "application/json", """{"detail":"جزئیات"}"""))
        assertEquals(SseEvent.Failed(ErrorKind.Server), httpFailure(400, "text/html", "not json {"))
        assertEquals(SseEvent.Failed(ErrorKind.Server), httpFailure(422, "application/json", """{"message":5}"""))
    }

    @Test
    fun sseJoinsDataLinesSkipsCommentsUnknownAndMalformedFrames() {
        // In order: a comment, an unknown event, a step with cut-off JSON, a step whose JSON spans
        // two data lines, a done, and a part after it; only the joined step and the done come out.
        val got = events(
            ": hello\n\nevent: nope\ndata: {}\n\nevent: step\ndata: {\"label\":\n\nevent: step\ndata: {\"label\":\ndata: \"a\"}\n\n" +
                "event: done\ndata: {\"reply\":\"r\",\"kind\":\"reply\"}\n\nevent: part\ndata: {}\n\n",
        )
        assertEquals(2, got.size)
        assertEquals("a", (got[0] as SseEvent.Step).e.label)
        assertEquals("r", (got[1] as SseEvent.Finished).done.reply)
    }

    @Test
    fun sseEndsWithOneFinalEvent() {
        // An error frame becomes Failed with its kind, or Server when no kind is given.
        assertEquals(SseEvent.Failed(ErrorKind.Cap, "سقف"), events("event: error\ndata: {\"kind\":\"cap\",\"message\":\"سقف\"}\n\n").single())
        assertEquals(SseEvent.Failed(ErrorKind.Server, "بد"), events("event: error\ndata: {\"message\":\"بد\"}\n\n").single())
        // A stream that ends without done or error gets a Broken failure appended.
        val cut = events("event: route\ndata: {\"kind\":\"parts\"}\n\n")
        assertTrue(cut[0] is SseEvent.Route)
        assertEquals(SseEvent.Failed(ErrorKind.Broken), cut[1])
        // A last frame without its blank line still counts.
        assertTrue(events("event: done\ndata: {}").single() is SseEvent.Finished)
    }

    @Test
    fun noConnectionIsANetworkFailure() = runBlocking {
        // Nothing is expected to listen on port 1, so the flow must emit a single Network failure
        // instead of throwing.
        val got = ChatApi("http://127.0.0.1:1").stream(ChatBody("سلام")).toList()
        assertEquals(listOf<SseEvent>(SseEvent.Failed(ErrorKind.Network)), got)
    }
}
