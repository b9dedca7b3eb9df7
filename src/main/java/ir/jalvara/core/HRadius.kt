package ir.jalvara.core

import androidx.compose.ui.unit.dp

// Corner radii.
object HRadius {
    /**
     * Bubble and Stat share 22.dp but are separate values.
     */
    val Block    = 26.dp
    val Inner    = 20.dp
    val Bubble   = 22.dp
    val Composer = 32.dp
    val Small    = 14.dp
    val Stat     = 22.dp
    val Tile     = 16.dp
}
