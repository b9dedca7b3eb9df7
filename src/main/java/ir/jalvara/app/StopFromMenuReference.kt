package ir.jalvara.app

import ir.jalvara.data.ChatViewModel

/**
 * Bound reference to [ChatViewModel.stop].
 */
internal class StopFromMenuReference(private val vm: ChatViewModel) : (() -> Unit) {
    /**
     * Every call forwards to stop; repeated calls are not filtered here.
     */
    override operator fun invoke() {
        vm.stop()
    }
}
