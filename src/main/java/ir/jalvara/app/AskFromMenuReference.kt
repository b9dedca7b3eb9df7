package ir.jalvara.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import ir.jalvara.data.ChatViewModel

/**
 * Reference to the screen's `ask` function, bound to its state.
 */
internal class AskFromMenuReference(
    private val vm: ChatViewModel,
    private val keptId: MutableIntState,
    private val sharedId: MutableIntState,
    private val mode: MutableState<String>
) : (String) -> Unit {
    /**
     * Same body as the list and dialog references; all pass the same bound state, so changes to
     * ask affect all three.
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
