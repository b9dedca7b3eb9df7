package ir.jalvara.core

import kotlinx.serialization.Serializable

/**
 * One chat turn.
 */
@Serializable
data class Turn(
    val id: Int,
    val user: String,
    val mode: String,
    val status: TurnStatus,
    val routeKind: DoneKind? = null,
    val routeFlows: List<FlowRef> = emptyList(),
    val routeCount: Int = 0,
    val progress: List<ProgressRow> = emptyList(),
    val reviewing: String? = null,
    val parts: List<Part> = emptyList(),
    val ask: Ask? = null,
    val reply: String? = null,
    val memo: String? = null,
    val error: TurnError? = null,
    val partAt: Map<String, Long> = emptyMap(),
    val startedAt: Long = 0,
    val ms: Long? = null,
)
