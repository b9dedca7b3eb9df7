package ir.jalvara.core

/** A big displayed value — text + optional unit + exact string. */
data class FmtBig(val text: String, val unit: String? = null, val exact: String)
