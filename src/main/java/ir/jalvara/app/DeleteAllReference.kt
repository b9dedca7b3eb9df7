package ir.jalvara.app

import ir.jalvara.data.ChatViewModel

/**
 * Bound reference to [ChatViewModel.deleteAll].
 */
internal class DeleteAllReference(private val vm: ChatViewModel) : (() -> Unit) {
    /**
     * Every call reaches deleteAll; nothing here guards or confirms it.
     */
    override operator fun invoke() {
        vm.deleteAll()
    }
}
