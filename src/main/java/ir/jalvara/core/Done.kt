/*
 * Serializable result record; each field has a default, so input lacking any key still decodes.
 */
package ir.jalvara.core

import kotlinx.serialization.Serializable

@Serializable
data class Done(
    val kind: DoneKind = DoneKind.Parts,
    val parts: List<Part> = emptyList(),
    val ask: Ask? = null,
    val reply: String? = null,
    val memo: String = "",
    val ms: Long = 0,
)
