/*
 * Serializable Block implementation with the serial name "unknown", whose title defaults to empty.
 */
package ir.jalvara.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("unknown")
data class UnknownBlock(override val title: String = "") : Block
