package ir.jalvara.core

import kotlinx.serialization.Serializable

/** One agent response turn. */
@Serializable
data class Part(
    val id: String = "",
    val task: String = "",
    val flows: List<FlowRef> = emptyList(),
    val answer: String = "",
    val blocks: List<Block> = emptyList(),
    val followups: List<String> = emptyList(),
    val sources: List<Source> = emptyList(),
    val failed: Boolean = false,
)
