/*
 * A serializable table block, tagged "table" in polymorphic encoding, whose rows map keys to raw
 * JSON values.
 */
package ir.jalvara.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property has an empty default, so decoding accepts input that omits any of them.
 */
@Serializable @SerialName("table") data class TableBlock(
    override val title: String = "",
    val columns: List<Column> = emptyList(),
    val rows: List<Map<String, JsonElement>> = emptyList(),
) : Block
