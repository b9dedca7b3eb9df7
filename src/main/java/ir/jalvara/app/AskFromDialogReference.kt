package ir.jalvara.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import ir.jalvara.data.ChatViewModel

/**
 * Reference to the screen's `ask` function, bound to its state.
 */
internal class AskFromDialogReference(
    private val vm: ChatViewModel,
    private val keptId: MutableIntState,
    private val sharedId: MutableIntState,
    private val mode: MutableState<String>
) : (String) -> Unit {
    /**
     * Behaves exactly like the menu and list ask references; only the caller holding it differs.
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
