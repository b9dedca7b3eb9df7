/*
 * Serializable question with its options; missing fields decode to empty defaults.
 */
package ir.jalvara.core

import kotlinx.serialization.Serializable

@Serializable
data class Ask(val question: String = "", val options: List<String> = emptyList())
