package ir.jalvara.core

/**
 * Only tile and hue may be null; the rest are always set.
 */
data class Topic(
    val id: String,
    val name: String,
    val tile: String?,
    val hue: Int?,
    val mode: String,
    val examples: List<String>,
)
