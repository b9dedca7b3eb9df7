@file:OptIn(ComposeCompilerApi::class)

package ir.jalvara.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ir.jalvara.core.Turn

class ChatScreenItemsContent(
    private val items: List<Turn>,
    private val turns: List<Turn>,
    private val busy: Boolean,
    private val onSend: (Any?) -> Unit,
    private val onRetry: (Any?) -> Unit,
    private val onDismiss: (Any?) -> Unit,
    private val onStop: () -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Zero in the low two bits means the scope's state is unknown, so the composer is asked: 4
        // marks it changed, 2 unchanged.
        if (changed and 6 == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // The index gets the same check in the next two bits: 32 changed, 16 unchanged.
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip the item when neither the scope nor the index changed
        if (composer.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // index must lie within items.
            val turn = items[index]
            composer.startReplaceGroup(144068292)
            sourceInformation(composer, "CN(t)*94@4147L94:ChatScreen.kt#7e5ro0")
            // First and last are tested by identity against turns, so an equal but distinct Turn
            // counts as neither. An empty turns list makes first() throw.
            TurnView(
                turn,
                turn === turns.first(),
                turn === turns.last(),
                busy,
                onSend,
                onRetry,
                onDismiss,
                onStop,
                composer,
                Turn.`$stable`,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // The item keeps what it showed last time.
        composer.skipToGroupEnd()
    }
}
