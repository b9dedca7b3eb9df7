/*
 * Runs whole chat turns through MainActivity against the Backend from AppTest. Each test queues
 * scripted SSE or HTTP replies, asks with ask, and waits on visible text with waitFor. Then it
 * reads the recorded request bodies with backend.request(), oldest first. MockWebServer serves the
 * replies in the order they were queued, so a test queues one reply for each request it expects.
 * The checks look at the message, mode and history fields, at Prefs recents and at
 * server.requestCount.
 */
package ir.jalvara.app

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ir.jalvara.data.Prefs
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mockwebserver3.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Ask, follow-up, stop, errors and new chat, through MainActivity against a test backend. */
class ChatFlowTest : AppTest() {
    @Test
    fun askStreamsTheAnswerAndJoinsRecents() {
        backend.stream(answer("جواب اول"))
        rule.ask("قیمت سکه")
        rule.waitFor("جواب اول")
        rule.onNodeWithText("منبع‌یک", substring = true).assertExists()
        rule.onNodeWithText("بعدی جواب اول").assertExists()
        val body = backend.request()
        assertEquals("قیمت سکه", body["message"]!!.jsonPrimitive.content)
        assertEquals("hamechi", body["mode"]!!.jsonPrimitive.content)
        // A first turn leaves the history field out of the body entirely rather than sending an
        // empty array.
        assertEquals(null, body["history"])
        assertEquals(listOf("قیمت سکه"), Prefs(rule.activity).recents())
    }

    @Test
    fun followUpsSendTheFinishedTurnsAsHistoryAndOnlyTheDockJoinsRecents() {
        backend.stream(answer("جواب اول"))
        backend.stream(answer("جواب دوم", "p2"))
        backend.stream(answer("جواب سوم", "p3"))
        rule.ask("سؤال اول")
        rule.waitFor("جواب اول")
        rule.ask("سؤال دوم")
        rule.waitFor("جواب دوم")
        rule.onNodeWithText("بعدی جواب دوم").performClick()
        rule.waitFor("جواب سوم")
        // This discards the first request, so the next call reads the second turn's body.
        backend.request()
        val second = backend.request()["history"]!!.jsonArray.map { it.jsonObject["content"]!!.jsonPrimitive.content }
        // The second turn sends the first turn as two history entries: the question, then the
        // answer.
        assertEquals(listOf("سؤال اول", "جواب اول"), second)
        val third = backend.request()
        assertEquals("بعدی جواب دوم", third["message"]!!.jsonPrimitive.content)
        // After two finished turns the history holds four entries.
        assertEquals(4, third["history"]!!.jsonArray.size)
        // The follow-up chip's text is not added to recents. The two typed questions are, newest
        // first, because addRecent puts each new one at the front.
        assertEquals(listOf("سؤال دوم", "سؤال اول"), Prefs(rule.activity).recents())
    }

    @Test
    fun stopEndsTheTurnKeepsWhatCameAndGivesTheQuestionBack() {
        // The head holds only a route event and a partial part event. The 50 lines that start with
        // ":" are SSE comments, which carry no event.
        val head = sse(
            "route" to """{"kind":"parts","parts":[{"id":"p1"}]}""",
            "part" to """{"id":"p1","answer":"نیمه‌ی جواب"}""",
        )
        // throttleBody sends the first head-size bytes and then waits 30 seconds before the rest,
        // so the stream stays open while the test taps stop.
        backend.server.enqueue(
            MockResponse.Builder().addHeader("Content-Type", "text/event-stream")
                .body(head + ": ...\n".repeat(50)).throttleBody(head.toByteArray().size.toLong(), 30, TimeUnit.SECONDS).build(),
        )
        rule.ask("سؤال کند")
        rule.waitFor("نیمه‌ی جواب")
        rule.onNodeWithText("لغو").performClick()
        rule.waitFor("جست‌وجو متوقف شد")
        rule.onNodeWithText("نیمه‌ی جواب").assertExists()
        // After the stop, the question is back in the composer as the draft.
        rule.onNode(hasSetTextAction()).assert(hasText("سؤال کند"))
        backend.stream(answer("جواب دوباره"))
        rule.onNodeWithText("دوباره بفرستید").performClick()
        rule.waitFor("جواب دوباره")
        // Two requests in total, the stopped one and the resend, show that nothing else was sent.
        assertEquals(2, backend.server.requestCount)
    }

    @Test
    fun newChatReturnsHome() {
        backend.stream(answer("جواب اول"))
        rule.ask("سؤال اول")
        rule.waitFor("جواب اول")
        rule.onNodeWithText("گفت‌وگوی تازه").performClick()
        rule.waitFor("دنبال چی می‌گردید؟")
        assertFalse(rule.has("جواب اول"))
    }

    @Test
    fun retryResendsAfterTheBackendIsDown() {
        // A 503 with a non-JSON content type maps to ErrorKind.Down in httpFailure.
        backend.reply(503, "text/html", "<h1>down</h1>")
        backend.stream(answer("جواب بعد از خطا"))
        rule.ask("سؤال")
        rule.waitFor("سرویس در دسترس نیست")
        rule.onNodeWithText("دوباره امتحان کنید").performClick()
        rule.waitFor("جواب بعد از خطا")
        assertFalse(rule.has("سرویس در دسترس نیست"))
    }

    @Test
    fun busyOnlyDismissesAndGivesTheTextBack() {
        // A 429 whose JSON reason is "busy" maps to ErrorKind.Busy.
        backend.reply(429, "application/json", """{"reason":"busy"}""")
        rule.ask("سؤال شلوغ")
        rule.waitFor("جواب سؤال قبلی هنوز کامل نشده")
        rule.onNodeWithText("باشه").performClick()
        rule.waitFor("دنبال چی می‌گردید؟")
        rule.onNode(hasSetTextAction()).assert(hasText("سؤال شلوغ"))
        // One request shows that dismissing the busy notice does not resend.
        assertEquals(1, backend.server.requestCount)
    }

    @Test
    fun serverMessageShowsAndCapOffersNoRetry() {
        // With no message field, httpFailure falls back to detail, so this text is shown.
        backend.reply(400, "application/json", """{"detail":"پیام سرور"}""")
        // The second reply is an SSE error event of kind "cap", which the later assertion shows
        // comes with no retry button.
        backend.stream(sse("error" to """{"kind":"cap","message":""}"""))
        rule.ask("سؤال")
        rule.waitFor("پیام سرور")
        rule.onNodeWithText("گفت‌وگوی تازه").performClick()
        rule.ask("سؤال دوم")
        rule.waitFor("سقف استفاده")
        assertFalse(rule.has("دوباره امتحان کنید"))
    }

    @Test
    fun aFailedPartShowsInPlaceWithItsRetry() {
        // Part p2 is marked failed and done lists no parts. The answer from p1 stays on screen,
        // and the failed task shows in place with a retry.
        backend.stream(
            sse(
                "part" to """{"id":"p1","task":"بلیت","answer":"بلیت پیدا شد"}""",
                "part" to """{"id":"p2","task":"هتل","failed":true}""",
                "done" to """{"kind":"parts"}""",
            ),
        )
        backend.stream(answer("همه‌ش اومد"))
        rule.ask("بلیت و هتل")
        rule.waitFor("جواب «هتل» نیومد")
        rule.onNodeWithText("بلیت پیدا شد").assertExists()
        rule.onNodeWithText("دوباره امتحان کنید").performClick()
        rule.waitFor("همه‌ش اومد")
        assertEquals(JsonPrimitive("بلیت و هتل"), backend.request()["message"])
    }
}
