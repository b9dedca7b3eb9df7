/*
 * Serializable step record; any field missing from input takes its default, such as empty strings
 * or Start.
 */
package ir.jalvara.core

import kotlinx.serialization.Serializable

@Serializable
data class StepEvent(
    val part: String = "",
    val label: String = "",
    val site: String = "",
    val status: StepStatus = StepStatus.Start,
)
