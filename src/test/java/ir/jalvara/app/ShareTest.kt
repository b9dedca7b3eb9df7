/*
 * Checks the intents the app starts when an answer is shared or its links are opened, and how text
 * shared into a running app is handled. Each started intent is read from the application's shadow
 * through started. A shared answer goes out as a chooser wrapping ACTION_SEND. A source link opens
 * with ACTION_VIEW and the email contact with SENDTO. Shared text becomes the trimmed draft on
 * home.
 */
package ir.jalvara.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Sharing an answer, opening links, and text shared into the app. */
class ShareTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each call consumes one recorded intent, so calls must match the order in which activities
     * were started.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun theShareChipSendsTheAnswerSourcesAndLink() {
        backend.stream(answer("جواب برای اشتراک"))
        rule.ask("سؤال اشتراک")
        rule.waitFor("جواب برای اشتراک")
        rule.onNodeWithText("اشتراک‌گذاری").performClick()
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share goes out as ACTION_CHOOSER, with the ACTION_SEND intent inside it as
        // EXTRA_INTENT.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text is the answer, a blank line and the source line, and it ends with
        // shareUrl for the question and mode.
        assertTrue(text.startsWith("جواب برای اشتراک\n\nمنبع: منبع‌یک · "))
        assertTrue(text.endsWith(ir.jalvara.chat.shareUrl("سؤال اشتراک", "hamechi")))
    }

    @Test
    fun sourcesAndContactChipsOpenTheirLinks() {
        backend.stream(answer("جواب با منبع"))
        rule.ask("سؤال منبع")
        rule.waitFor("جواب با منبع")
        rule.onNodeWithText("منبع‌یک", substring = true).performClick()
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://source.example/a", view.dataString)
        rule.onNodeWithText("گفت‌وگوی تازه").performClick()
        // The contact chips are on home, so the test starts a new chat first and scrolls the first
        // chip into view.
        rule.onNodeWithText("تلگرام").performScrollTo().performClick()
        assertEquals(Intent.ACTION_VIEW, started().action)
        rule.onNodeWithText("ایمیل").performClick()
        val mail = started()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
    }

    @Test
    fun aRunningAppTakesSharedTextAsTheDraft() {
        // Opens the history screen first, so the new intent has to bring the app back to home.
        rule.onNodeWithContentDescription("گفت‌وگوهای قبلی").performClick()
        // Copies the activity's own intent and adds padded shared text, which is delivered through
        // onNewIntent.
        val shared = Intent(rule.activity.intent).putExtra(MainActivity.EXTRA_SHARED, "  متن فرستاده \n")
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, shared) }
        rule.waitFor("دنبال چی می‌گردید؟")
        // The draft is the shared text with its surrounding spaces and newline trimmed.
        rule.onNode(hasSetTextAction()).assert(hasText("متن فرستاده"))
    }
}
