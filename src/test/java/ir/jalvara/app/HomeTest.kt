/*
 * Checks home's topic chips and recent questions through MainActivity against a Backend. One test
 * expands and collapses the topic list, selects a topic, asks one of its examples and clears the
 * topic. The other test asks a question, asks it again from recents and clears recents, checking
 * Prefs after each step.
 */
package ir.jalvara.app

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import ir.jalvara.data.Prefs
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Topics and recents on Home, through MainActivity. */
class HomeTest : AppTest() {
    @Test
    fun aTopicSetsTheModeItsExamplesAskAndTheChipClearsIt() {
        rule.onNodeWithText("همه‌ی موضوع‌ها").performClick()
        rule.onNodeWithText("بورس و صندوق").assertExists()
        // «کمتر» folds the topic list back, so the extra topic disappears.
        rule.onNodeWithText("کمتر").performClick()
        assertFalse(rule.has("بورس و صندوق"))
        // Selecting a topic marks its chip selected, adds a removable topic chip and changes the
        // composer's example hint.
        rule.onNodeWithText("غذا").performClick()
        rule.onNodeWithText("غذا").assertIsSelected()
        rule.onNodeWithContentDescription("برداشتن موضوع: غذا").assertExists()
        rule.onNodeWithText("مثلاً: کوبیده زیر ۵۰۰ هزار تومان تو ونک").assertExists()
        backend.stream(answer("شام ارزون"))
        rule.onNodeWithText("یه شام ارزون زیر ۳۰۰ هزار تومان").performScrollTo().performClick()
        rule.waitFor("شام ارزون")
        val body = backend.request()
        // A question asked under this topic is sent with mode "bokhorim". The default mode seen in
        // ChatFlowTest is "hamechi".
        assertEquals("bokhorim", body["mode"]!!.jsonPrimitive.content)
        assertEquals("یه شام ارزون زیر ۳۰۰ هزار تومان", body["message"]!!.jsonPrimitive.content)
        rule.onNodeWithText("موضوع: غذا").assertExists()
        rule.onNodeWithContentDescription("برداشتن موضوع: غذا").performClick()
        rule.onNodeWithText("گفت‌وگوی تازه").performClick()
        rule.waitFor("دنبال چی می‌گردید؟")
        // After the topic chip is removed and a new chat is started, home shows the topic
        // unselected.
        rule.onNodeWithText("غذا").assertIsNotSelected()
    }

    @Test
    fun recentsAreKeptAskedAgainAndCleared() {
        backend.stream(answer("جواب یک"))
        backend.stream(answer("جواب دو"))
        rule.ask("سؤال یک")
        rule.waitFor("جواب یک")
        rule.onNodeWithText("گفت‌وگوی تازه").performClick()
        rule.waitFor("سؤال‌های اخیر")
        rule.onNodeWithText("سؤال یک").performClick()
        rule.waitFor("جواب دو")
        // This discards the first request, so the next call reads the one sent from the recent
        // entry.
        backend.request()
        assertEquals("سؤال یک", backend.request()["message"]!!.jsonPrimitive.content)
        // Asking the same question again keeps one entry, because addRecent removes the duplicate
        // before adding it to the front.
        assertEquals(listOf("سؤال یک"), Prefs(rule.activity).recents())
        rule.onNodeWithText("گفت‌وگوی تازه").performClick()
        // The clear button can be off screen, so it is scrolled into view first.
        rule.onNodeWithText("پاک کردن").performScrollTo().performClick()
        rule.waitForIdle()
        assertFalse(rule.has("سؤال یک"))
        assertEquals(emptyList<String>(), Prefs(rule.activity).recents())
    }
}
