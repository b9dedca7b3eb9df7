/*
 * Gives one variant for each kind of stream message, each wrapping its core payload, and
 * Turn.apply sends each variant to its own handler.
 */
package ir.jalvara.data

import ir.jalvara.core.Done
import ir.jalvara.core.ErrorKind
import ir.jalvara.core.Part
import ir.jalvara.core.ReviewEvent
import ir.jalvara.core.RouteEvent
import ir.jalvara.core.StepEvent

/**
 * Because the interface is sealed, the when in apply needs no else branch.
 */
sealed interface SseEvent {
    data class Route(val e: RouteEvent) : SseEvent
    data class Step(val e: StepEvent) : SseEvent
    data class Review(val e: ReviewEvent) : SseEvent
    data class PartEv(val part: Part) : SseEvent
    data class Finished(val done: Done) : SseEvent
    /**
     * The message defaults to empty.
     */
    data class Failed(val kind: ErrorKind, val message: String = "") : SseEvent
}
