/*
 * Holds a part name and its status text for serialization.
 */
package ir.jalvara.core

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so input missing either still decodes.
 */
@Serializable
data class ReviewEvent(
    val part: String = "",
    val status: String = "",
)
