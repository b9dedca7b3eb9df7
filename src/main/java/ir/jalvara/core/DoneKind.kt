/*
 * Kind tag for Done, serialized as lowercase names parts, ask and reply.
 */
package ir.jalvara.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DoneKind {
    @SerialName("parts") Parts,
    @SerialName("ask") Ask,
    @SerialName("reply") Reply,
}
