package ir.jalvara.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** Takes text from a share or a text selection, hands it to
 *  MainActivity as the composer's draft and vanishes. */
class AskActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any other action, or no intent, gives null, so MainActivity opens without the shared
        // extra.
        val raw = when (intent?.action) {
            Intent.ACTION_SEND -> intent.getCharSequenceExtra(Intent.EXTRA_TEXT)
            // A text selection arrives under EXTRA_PROCESS_TEXT, not EXTRA_TEXT.
            Intent.ACTION_PROCESS_TEXT ->
                intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)
            else -> null
        }
        // NEW_TASK because the request may come from another app's task;
        // CLEAR_TOP drops anything stacked above MainActivity.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_CLEAR_TOP,
                )
                .apply { sharedText(raw)?.let { putExtra(MainActivity.EXTRA_SHARED, it) } },
        )
        // Finishing at once keeps this screenless handoff off the back stack.
        finish()
    }
}
