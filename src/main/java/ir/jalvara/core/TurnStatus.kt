/*
 * Serializable set of four states a turn can take: Streaming, Done, Error, Stopped.
 */
package ir.jalvara.core

import kotlinx.serialization.Serializable

@Serializable
enum class TurnStatus { Streaming, Done, Error, Stopped }
