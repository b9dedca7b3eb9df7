package ir.jalvara.app

import ir.jalvara.data.ChatViewModel

/**
 * Bound reference to [ChatViewModel.delete].
 */
internal class DeleteReference(private val vm: ChatViewModel) : ((String) -> Unit) {
    /**
     * Text goes straight to delete with no check here.
     */
    override operator fun invoke(text: String) {
        vm.delete(text)
    }
}
