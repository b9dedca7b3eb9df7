/*
 * Chat request payload for kotlinx.serialization, where only message is required and absent fields
 * decode to their declared defaults.
 */
package ir.jalvara.core

import kotlinx.serialization.Serializable

@Serializable
data class ChatBody(
    val message: String,
    val history: List<HistoryItem> = emptyList(),
    val mock: Boolean = false,
    val visit: String? = null,
    val mode: String? = null,
    val loc: List<Double>? = null,
    val tab: String? = null,
)
