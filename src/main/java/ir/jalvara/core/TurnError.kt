/*
 * Serializable error record pairing an ErrorKind with a message that defaults to empty.
 */
package ir.jalvara.core

import kotlinx.serialization.Serializable

@Serializable
data class TurnError(val kind: ErrorKind, val message: String = "")
