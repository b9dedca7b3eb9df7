package ir.jalvara.app

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A backend for one test: MockWebServer, with the app's base URL pointed at it. */
class Backend : ExternalResource() {
    val server = MockWebServer()

    override fun before() {
        server.start()
        System.setProperty("jalvara.base", server.url("/").toString().trimEnd('/'))
    }

    override fun after() {
        System.clearProperty("jalvara.base")
        server.close()
    }

    fun stream(body: String) = server.enqueue(
        MockResponse.Builder().addHeader("Content-Type", "text/event-stream").body(body).build(),
    )

    fun reply(code: Int, contentType: String, body: String) = server.enqueue(
        MockResponse.Builder().code(code).addHeader("Content-Type", contentType).body(body).build(),
    )

    /** The JSON body of the next request the app sent. */
    fun request(): JsonObject = Json.parseToJsonElement(server.takeRequest().body!!.utf8()).jsonObject
}

/** MainActivity against a [Backend], on a screen tall enough that the dock covers no button. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1200dp")
abstract class AppTest {
    protected val backend = Backend()
    protected val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(rule)
}

fun sse(vararg events: Pair<String, String>): String =
    events.joinToString("") { (name, data) -> "event: $name\ndata: $data\n\n" }

/** A whole answer: route, a step, one part with a source and follow-ups, done. */
fun answer(text: String, id: String = "p1"): String {
    val part = """{"id":"$id","task":"کار","answer":"$text","sources":[{"name":"منبع‌یک","url":"https://source.example/a"}],""" +
        """"followups":["بعدی $text"]}"""
    return sse(
        "route" to """{"kind":"parts","parts":[{"id":"$id"}]}""",
        "step" to """{"part":"$id","label":"در حال جست‌وجو","site":"سایت‌یک","status":"start"}""",
        "part" to part,
        "done" to """{"kind":"parts","parts":[$part],"ms":10}""",
    )
}

/** Types into the one composer on screen and sends with the IME action. */
fun ComposeTestRule.ask(text: String) {
    onNode(hasSetTextAction()).performTextInput(text)
    onNode(hasSetTextAction()).performImeAction()
}

/** Waits until some node shows [text] (as a part of its text). */
fun ComposeTestRule.waitFor(text: String, timeoutMs: Long = 15_000) = waitUntil(timeoutMs) { has(text) }

fun SemanticsNodeInteractionsProvider.has(text: String) =
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
