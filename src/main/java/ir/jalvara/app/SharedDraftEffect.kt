package ir.jalvara.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import ir.jalvara.core.Draft

import kotlinx.coroutines.CoroutineScope

/**
 * Applies an incoming shared draft to the screen state, then consumes it.
 */
internal class SharedDraftEffect(
    private val shared: Draft?,
    private val activity: MainActivity,
    private val sharedId: MutableIntState,
    private val sharedText: MutableState<String>,
    private val history: MutableState<Boolean>
) : (suspend (CoroutineScope) -> Unit) {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // With no draft, no state is touched.
        shared?.let {
            sharedId.intValue = it.id
            sharedText.value = it.text
            history.value = false
            // Clearing incoming marks the draft consumed, and runs only after the screen state
            // holds its id and text.
            activity.incoming.value = null
        }
    }
}
