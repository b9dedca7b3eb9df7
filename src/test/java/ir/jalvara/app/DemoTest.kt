/*
 * Starts MainActivity in demo mode with EXTRA_MOCK, so no Backend is involved and fixture streams
 * replace the network. ActivityScenario owns the activity, so the compose rule is an empty one
 * that only finds nodes. Runs on a 3000dp-tall screen, taller than the 1200dp AppTest uses. One
 * test replays the fixture behind a debug chip and checks its block titles, the line-chart
 * readout, the table rows, the sort toggle and the links the cards open.
 */
package ir.jalvara.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Demo mode: fixture streams instead of the network, and every kind of block they draw. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h3000dp")
class DemoTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aDebugChipReplaysItsFixtureWithEveryBlock() {
        val start = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_MOCK, true)
        ActivityScenario.launch<MainActivity>(start).use {
            rule.onNodeWithText("حالت نمایشی", substring = true).assertExists()
            // performScrollTo brings the chip into view before the click.
            rule.onNodeWithText("همه\u200cی کارت\u200cها").performScrollTo().performClick()
            // Raises waitFor's default timeout of 15 seconds to 20 for the whole fixture replay.
            rule.waitFor("خبرهای مرتبط", 20_000)
            for (title in listOf("گوشی‌های پیشنهادی", "بقیه\u200cی گزینه\u200cهای گوشی‌های پیشنهادی", "مقایسه‌ی قیمت", "قیمت سکه‌ی امامی در هفته‌ی گذشته", "فروش ماهانه", "بازار امروز")) {
                rule.onNodeWithText(title).assertExists()
            }
            // The line chart's readout starts on the last point; the rest table holds cards four and five.
            rule.onNodeWithText("چهارشنبه", substring = true).assertExists()
            rule.onNodeWithText("گوشی موتورولا G54", substring = true).assertExists()
            // One tap on the price column's sort header sets its state description to «صعودی».
            rule.onNode(hasContentDescription("قیمت (تومان)، مرتب\u200cسازی")).performClick()
            rule.onNode(hasContentDescription("قیمت (تومان)، مرتب\u200cسازی"))
                .assert(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "صعودی"))

            // Tapping a card or a news item starts an activity whose data is the item's link, read
            // from the application's shadow.
            rule.onNodeWithText("گوشی سامسونگ گلکسی A55", substring = true).performClick()
            assertEquals("https://www.digikala.com/", shadowOf(app).nextStartedActivity.dataString)
            rule.onNodeWithText("قیمت گوشی در بازار ثابت ماند", substring = true).performClick()
            assertEquals("https://www.isna.ir/", shadowOf(app).nextStartedActivity.dataString)
        }
    }
}
