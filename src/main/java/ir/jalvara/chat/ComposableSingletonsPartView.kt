@file:OptIn(ComposeCompilerApi::class)

package ir.jalvara.chat

import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ir.jalvara.kit.Orb_rAjV9yQ

object ComposableSingletonsPartView {
    @Suppress("UNCHECKED_CAST")
    internal val `lambda-654572823`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -654572823,
            tracked = false,
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C118@5330L5:PartView.kt#7e5ro0")
            // The low two bits equal to 2 mean unchanged with nothing forced, so the body is
            // skipped. For example, changed=2 skips and changed=3 runs.
            if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -654572823, changed, -1,
                        "ir.jalvara.chat.ComposableSingletons\$PartViewKt.lambda\$-654572823.<anonymous> (PartView.kt:118)",
                    )
                }
                // The final 3 sets the default bits for both leading arguments.
                Orb_rAjV9yQ(null, 0.0f, composer, 0, 3)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        } as Function2<Composer, Int, Unit>
}
