/*
 * Serializable error record; absent message or kind keys decode as empty strings.
 */
package ir.jalvara.core

import kotlinx.serialization.Serializable

@Serializable
data class ErrorEvent(
    val message: String = "",
    val kind: String = "",
)
