/*
 * Plain value holding a conversation's id, title, update time and turn count.
 */
package ir.jalvara.core

data class ConversationSummary(
    val id: String,
    val title: String,
    val updatedAt: Long,
    val turnCount: Int,
)
