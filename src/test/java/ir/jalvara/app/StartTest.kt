/*
 * Starts MainActivity with no Backend and checks that home shows its prompt, the «غذا» topic chip
 * and the chip that expands all topics.
 */
package ir.jalvara.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnHome() {
        rule.onNodeWithText("دنبال چی می‌گردید؟").assertExists()
        rule.onNodeWithText("غذا").assertExists()
        rule.onNodeWithText("همه‌ی موضوع‌ها").assertExists()
    }
}
