package ir.jalvara.app

import ir.jalvara.data.ChatViewModel

/**
 * Bound reference to [ChatViewModel.stop].
 */
internal class StopFromListReference(private val vm: ChatViewModel) : (() -> Unit) {
    /**
     * Identical to the menu and dialog stop references; all call stop.
     */
    override operator fun invoke() {
        vm.stop()
    }
}
