/*
 * Three tones, each serialized under its lowercase @SerialName rather than its constant name.
 */
package ir.jalvara.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Tone {
    @SerialName("good") Good,
    @SerialName("warn") Warn,
    @SerialName("info") Info,
}
