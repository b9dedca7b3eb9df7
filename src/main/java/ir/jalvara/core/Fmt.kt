/*
 * Serializable display formats, each encoded and decoded by the lowercase name in its SerialName,
 * so renaming a constant leaves stored data readable.
 */
package ir.jalvara.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Display formats. */
@Serializable
enum class Fmt {
    @SerialName("toman") Toman,
    @SerialName("number") Number,
    @SerialName("percent") Percent,
    @SerialName("usd") Usd,
    @SerialName("date") Date,
    @SerialName("text") Text,
}
