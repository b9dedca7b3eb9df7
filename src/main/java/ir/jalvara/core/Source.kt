package ir.jalvara.core

import kotlinx.serialization.Serializable

// ── Source ───────────────────────────────────────────────────────────────
@Serializable data class Source(val name: String = "", val url: String? = null)
