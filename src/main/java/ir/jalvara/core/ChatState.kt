/*
 * Immutable chat state holding the turns so far and two flags, empty and false by default.
 */
package ir.jalvara.core

data class ChatState(
    val turns: List<Turn> = emptyList(),
    val busy: Boolean = false,
    val locNote: Boolean = false,
)
