package ir.jalvara.app

import androidx.compose.runtime.MutableState

import ir.jalvara.data.ChatViewModel

/**
 * Reference to the screen's `send` function, bound to its state.
 */
internal class SendReference(
    private val vm: ChatViewModel,
    private val mode: MutableState<String>
) : (String) -> Unit {
    /**
     * Unlike the ask references, binds no keptId or sharedId; only mode and text reach send.
     */
    override operator fun invoke(text: String) {
        send(
            vm = vm,
            mode = mode,
            text = text
        )
    }
}
