/*
 * Step states, written in serialized data as the lowercase names "start", "done" and "error".
 */
package ir.jalvara.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class StepStatus {
    @SerialName("start") Start,
    @SerialName("done") Done,
    @SerialName("error") Error,
}
