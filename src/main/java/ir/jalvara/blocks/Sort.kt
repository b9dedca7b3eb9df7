/*
 * Pairs a column key with a direction; nextSort cycles Asc, Desc, then null for unsorted.
 */
package ir.jalvara.blocks

data class Sort(val key: String, val dir: Dir)
