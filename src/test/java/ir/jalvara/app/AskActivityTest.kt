/*
 * Drives AskActivity under Robolectric with a selected-text intent and with share intents, then
 * inspects the intent it starts for MainActivity. Each case goes through handoff, which first
 * asserts that AskActivity finishes. The cases show that the text is trimmed and that
 * whitespace-only text is sent without the extra.
 */
package ir.jalvara.app

import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** AskActivity hands shared or selected text to MainActivity and finishes. */
@RunWith(AndroidJUnit4::class)
class AskActivityTest {
    /**
     * setup() runs the activity through its start-up, so the intent has already been handled and
     * the next activity started before the checks run.
     */
    private fun handoff(intent: Intent): Intent {
        val ask = Robolectric.buildActivity(AskActivity::class.java, intent).setup().get()
        assertTrue(ask.isFinishing)
        return shadowOf(ask).nextStartedActivity
    }

    @Test
    fun selectedOrSharedTextBecomesMainActivitysDraft() {
        // The leading spaces and trailing newline are trimmed before the text is sent on as
        // EXTRA_SHARED.
        val selected = handoff(Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "  متن انتخاب‌شده \n"))
        assertEquals(MainActivity::class.java.name, selected.component!!.className)
        assertEquals("متن انتخاب‌شده", selected.getStringExtra(MainActivity.EXTRA_SHARED))
        val shared = handoff(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "سلام"))
        assertEquals("سلام", shared.getStringExtra(MainActivity.EXTRA_SHARED))
        // Whitespace-only text with no MIME type still finishes AskActivity and starts an intent,
        // but that intent carries no EXTRA_SHARED.
        assertFalse(handoff(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "   ")).hasExtra(MainActivity.EXTRA_SHARED))
    }
}
