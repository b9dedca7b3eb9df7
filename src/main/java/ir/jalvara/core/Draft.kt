/*
 * Plain, non-serializable pairing of an integer id with its text.
 */
package ir.jalvara.core

data class Draft(val id: Int, val text: String)
