/*
 * Saves a conversation by asking and starting a new chat, then works through the history screen.
 * It opens the saved conversation, recreates the activity to show the conversation is still there,
 * and deletes it only after a confirmation.
 */
package ir.jalvara.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Test

/** Saved conversations: list, open, survive recreation, delete after confirming. */
class HistoryTest : AppTest() {
    private fun openHistory() = rule.onNodeWithContentDescription("گفت‌وگوهای قبلی").performClick()

    @Test
    fun historyListsOpensAndDeletesAfterConfirming() {
        backend.stream(answer("جواب ذخیره"))
        rule.ask("سؤال ذخیره")
        rule.waitFor("جواب ذخیره")
        rule.onNodeWithText("گفت‌وگوی تازه").performClick()
        openHistory()
        // The history entry shows its question count in Persian digits.
        rule.waitFor("۱ سؤال")
        rule.onNodeWithText("سؤال ذخیره").performClick()
        rule.waitFor("جواب ذخیره")
        // The recreated activity must show the opened conversation again.
        rule.activityRule.scenario.recreate()
        rule.waitFor("جواب ذخیره")

        openHistory()
        // waitForIdle lets the delete-all confirmation settle. Back then dismisses it, and the
        // conversation is still listed.
        rule.onNodeWithText("حذف همه‌ی گفت‌وگوها").performClick()
        rule.waitForIdle()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("سؤال ذخیره").assertExists()
        rule.onNodeWithContentDescription("حذف گفت‌وگو").performClick()
        rule.onNodeWithText("این گفت‌وگو پاک بشه؟ این کار برگشت نداره.").assertExists()
        // More than one node carries this text after the row's delete is tapped. onLast takes the
        // last one in the semantics tree, the confirming button.
        rule.onAllNodesWithText("حذف گفت‌وگو").onLast().performClick()
        rule.waitFor("هنوز گفت‌وگویی ذخیره نشده")
        assertFalse(rule.has("سؤال ذخیره"))
        rule.waitForIdle()
        // Back from the now-empty history screen returns to home.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitFor("دنبال چی می‌گردید؟")
    }
}
