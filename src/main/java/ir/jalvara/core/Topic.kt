package ir.jalvara.core

/**
 * Only icon and hue may be null; the rest are always set.
 */
data class Topic(
    val id: String,
    val name: String,
    val icon: String?,
    val hue: Int?,
    val mode: String,
    val samples: List<String>,
)
