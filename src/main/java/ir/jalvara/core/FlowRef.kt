/*
 * Serializable reference made of three strings, each with a default, so decoding accepts input
 * that lacks any of their keys.
 */
package ir.jalvara.core

import kotlinx.serialization.Serializable

@Serializable
data class FlowRef(
    val id: String = "",
    val title: String = "",
    val icon: String = "",
)
