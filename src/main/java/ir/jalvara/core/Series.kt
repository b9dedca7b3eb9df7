/*
 * Serializable named list of nullable doubles plus an optional change; every field has a default.
 */
package ir.jalvara.core

import kotlinx.serialization.Serializable

@Serializable
data class Series(
    val name: String = "",
    val values: List<Double?> = emptyList(),
    val change: Double? = null,
)
