/*
 * Chart kinds, written in JSON as lowercase "line" or "bar".
 */
package ir.jalvara.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class ChartKind {
  @SerialName("line") Line,
  @SerialName("bar") Bar,
}
