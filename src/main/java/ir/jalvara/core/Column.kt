/*
 * Serializable column spec; omitted fields decode to empty strings and Fmt.Text.
 */
package ir.jalvara.core

import kotlinx.serialization.Serializable

@Serializable
data class Column(
    val key: String = "",
    val label: String = "",
    val format: Fmt = Fmt.Text,
)
