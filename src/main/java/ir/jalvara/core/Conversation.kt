/*
 * Serializable record of one conversation: its id, update time and turns.
 */
package ir.jalvara.core

import kotlinx.serialization.Serializable

@Serializable
data class Conversation(
    val id: String,
    val updatedAt: Long,
    val turns: List<Turn>,
)
