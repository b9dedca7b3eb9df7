/*
 * Holds a numeric range from lo to hi with its tick values.
 */
package ir.jalvara.blocks

data class Scale(val lo: Double, val hi: Double, val ticks: List<Double>)
