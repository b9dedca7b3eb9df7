/*
 * Formatted text with an optional unit; unlike FmtBig it carries no exact string.
 */
package ir.jalvara.core

data class FmtParts(val text: String, val unit: String? = null)
