package ir.jalvara.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

// ── Stat ─────────────────────────────────────────────────────────────────
@Serializable data class Stat(
    val label: String = "", val value: JsonElement = JsonNull,
    val format: Fmt = Fmt.Text, val delta: Double? = null,
)
