/*
 * Serializable text chip; both fields have defaults, so either may be absent when decoding.
 */
package ir.jalvara.core

import kotlinx.serialization.Serializable

@Serializable
data class Chip(
    val text: String = "",
    val tone: Tone? = null,
)
