/*
 * Serializable block tagged "stats" in the serial form, carrying a title and a list of Stat
 * entries.
 */
package ir.jalvara.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("stats")
data class StatsBlock(
    override val title: String = "",
    val items: List<Stat> = emptyList(),
) : Block
