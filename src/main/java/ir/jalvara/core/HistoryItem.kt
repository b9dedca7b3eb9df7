/*
 * Serializable pair of role and content strings; neither has a default, so both must be present
 * when decoding.
 */
package ir.jalvara.core

import kotlinx.serialization.Serializable

@Serializable
data class HistoryItem(val role: String, val content: String)
