package ir.jalvara.app

import ir.jalvara.data.ChatViewModel

/**
 * Bound reference to [ChatViewModel.newChat].
 */
internal class NewChatReference(private val vm: ChatViewModel) : (() -> Unit) {
    /**
     * Every call reaches newChat; repeated calls are not filtered here.
     */
    override operator fun invoke() {
        vm.newChat()
    }
}
