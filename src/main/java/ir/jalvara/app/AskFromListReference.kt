package ir.jalvara.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import ir.jalvara.data.ChatViewModel

/**
 * Reference to the screen's `ask` function, bound to its state.
 */
internal class AskFromListReference(
    private val vm: ChatViewModel,
    private val keptId: MutableIntState,
    private val sharedId: MutableIntState,
    private val mode: MutableState<String>
) : ((String) -> Unit) {
    /**
     * Passes the four state holders bound by the caller, so ask reads and writes the screen's live
     * state.
     */
    override operator fun invoke(text: String) {
        ask(
            vm = vm,
            keptId = keptId,
            sharedId = sharedId,
            mode = mode,
            text = text
        )
    }
}
