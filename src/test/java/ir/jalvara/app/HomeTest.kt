package ir.jalvara.app

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.jalvara.data.Prefs
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Topics and recents on Home, through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1200dp")
class HomeTest {
    private val backend = Backend()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    @Test
    fun aTopicSetsTheModeItsExamplesAskAndTheChipClearsIt() {
        rule.onNodeWithText("همه‌ی موضوع‌ها").performClick()
        rule.onNodeWithText("بورس و صندوق").assertExists()
        rule.onNodeWithText("کمتر").performClick()
        assertFalse(rule.has("بورس و صندوق"))
        rule.onNodeWithText("غذا").performClick()
        rule.onNodeWithText("غذا").assertIsSelected()
        rule.onNodeWithContentDescription("برداشتن موضوع: غذا").assertExists()
        rule.onNodeWithText("مثلاً: کوبیده زیر ۵۰۰ هزار تومان تو ونک").assertExists()
        backend.stream(answer("شام ارزون"))
        rule.onNodeWithText("یه شام ارزون زیر ۳۰۰ هزار تومان").performScrollTo().performClick()
        rule.waitFor("شام ارزون")
        val body = backend.request()
        assertEquals("bokhorim", body["mode"]!!.jsonPrimitive.content)
        assertEquals("یه شام ارزون زیر ۳۰۰ هزار تومان", body["message"]!!.jsonPrimitive.content)
        rule.onNodeWithText("موضوع: غذا").assertExists()
        rule.onNodeWithContentDescription("برداشتن موضوع: غذا").performClick()
        rule.onNodeWithText("گفت‌وگوی تازه").performClick()
        rule.waitFor("دنبال چی می‌گردید؟")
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
        backend.request()
        assertEquals("سؤال یک", backend.request()["message"]!!.jsonPrimitive.content)
        assertEquals(listOf("سؤال یک"), Prefs(rule.activity).recents())
        rule.onNodeWithText("گفت‌وگوی تازه").performClick()
        rule.onNodeWithText("پاک کردن").performScrollTo().performClick()
        rule.waitForIdle()
        assertFalse(rule.has("سؤال یک"))
        assertEquals(emptyList<String>(), Prefs(rule.activity).recents())
    }
}
