package ir.jalvara.app

import ir.jalvara.data.ChatViewModel

/**
 * Bound reference to [ChatViewModel.stop].
 */
internal class StopFromDialogReference(private val vm: ChatViewModel) : (() -> Unit) {
    /**
     * Each call reaches stop; nothing is checked or remembered here.
     */
    override operator fun invoke() {
        vm.stop()
    }
}
