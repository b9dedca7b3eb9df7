package ir.jalvara.core

import kotlinx.serialization.Serializable

/* ============================================================
 *  DATA MODEL
 * ============================================================ */
@Serializable
data class ProgressRow(
    val key: String,
    val label: String,
    val site: String = "",
    val status: StepStatus = StepStatus.Start
)
