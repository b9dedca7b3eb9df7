package ir.jalvara.app

import ir.jalvara.data.ChatViewModel

/**
 * Bound reference to [ChatViewModel.clearRecents].
 */
internal class ClearRecentsReference(private val vm: ChatViewModel) : (() -> Unit) {
    /**
     * Every call reaches clearRecents; no state is held or checked here.
     */
    override operator fun invoke() {
        vm.clearRecents()
    }
}
