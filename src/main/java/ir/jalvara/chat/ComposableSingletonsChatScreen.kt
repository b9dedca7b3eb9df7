@file:OptIn(ComposeCompilerApi::class)

package ir.jalvara.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * The lambda is built once and shared by every use.
 */
object ComposableSingletonsChatScreen {
    @Suppress("UNCHECKED_CAST")
    internal val `lambda-878712939`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -878712939,
            tracked = false,
        ) { scope: LazyItemScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C96@4288L13:ChatScreen.kt#7e5ro0")
            // Skips only when the masked bits equal exactly 16, i.e. unchanged with nothing
            // forced. For example, changed=16 skips and changed=17 runs.
            if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -878712939, changed, -1,
                        "ir.jalvara.chat.ComposableSingletons\$ChatScreenKt.lambda\$-878712939.<anonymous> (ChatScreen.kt:96)",
                    )
                }
                // The final 1 marks the first argument as defaulted.
                LocNoteCard(null, composer, 0, 1)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // Keeps the card as it was last shown.
                composer.skipToGroupEnd()
            }
            Unit
        } as Function3<LazyItemScope, Composer, Int, Unit>
}
