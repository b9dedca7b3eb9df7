/*
 * Serializable event pairing a DoneKind with Part values; both fields fall back to defaults when
 * absent.
 */
package ir.jalvara.core

import kotlinx.serialization.Serializable

@Serializable
data class RouteEvent(
    val kind: DoneKind = DoneKind.Parts,
    val parts: List<Part> = emptyList(),
)
