package ir.jalvara.core

import kotlinx.serialization.Serializable

/** A titled content block, serialized polymorphically over its sealed subclasses. */
@Serializable
sealed interface Block { val title: String }
