/*
 * Holds a chart block that kotlinx.serialization reads from JSON, tagged "chart" among Block
 * subtypes.
 */
package ir.jalvara.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property has a default, so missing JSON keys still decode.
 */
@Serializable
@SerialName("chart")
public data class ChartBlock(
  override val title: String = "",
  val kind: ChartKind = ChartKind.Line,
  val x: List<JsonElement> = emptyList(),
  val series: List<Series> = emptyList(),
  val format: Fmt = Fmt.Number,
) : Block
