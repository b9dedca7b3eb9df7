/*
 * Shared corner radii in dp, one named value for each kind of rounded surface.
 */
package ir.jalvara.core

import androidx.compose.ui.unit.dp

// Corner radii.
object HRadius {
    val block    = 26.dp
    val inner    = 20.dp
    val bubble   = 22.dp
    val composer = 32.dp
    val small    = 14.dp
    val stat     = 22.dp
    val tile     = 16.dp
}
