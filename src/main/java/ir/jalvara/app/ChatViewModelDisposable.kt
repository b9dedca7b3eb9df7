package ir.jalvara.app

import androidx.compose.runtime.DisposableEffectResult

import ir.jalvara.data.ChatViewModel

/**
 * Clears the view model's `locate` and `fixture` when the effect leaves composition.
 */
internal class ChatViewModelDisposable(private val vm: ChatViewModel) : DisposableEffectResult {
    /**
     * Both fields are cleared together, so after dispose the view model holds neither.
     */
    override fun dispose() {
        vm.locate = null
        vm.fixture = null
    }
}
