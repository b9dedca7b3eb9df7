package ir.jalvara.core

import androidx.compose.ui.graphics.Color

/**
 * A very soft wash of a mode colour plus a deeper hue.
 */
data class ModeTone(val wash: Color, val deep: Color)
