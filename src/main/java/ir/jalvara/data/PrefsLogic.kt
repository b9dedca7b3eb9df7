/*
 * Storage-free rules for the recent-query list and launch buckets.
 */
package ir.jalvara.data

import ir.jalvara.core.hJson
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

private const val MAX_RECENT = 5

fun addRecent(recents: List<String>, q: String): List<String> =
    (listOf(q) + recents.filterNot { it == q }).take(MAX_RECENT)

fun parseRecents(raw: String?): List<String> = try {
    raw?.let { hJson.decodeFromString(ListSerializer(String.serializer()), it) }?.take(MAX_RECENT).orEmpty()
} catch (_: IllegalArgumentException) {
    emptyList()
}

fun visitBucket(launches: Int): String = when {
    launches <= 1 -> "1"
    launches <= 3 -> "2-3"
    else -> "4+"
}
