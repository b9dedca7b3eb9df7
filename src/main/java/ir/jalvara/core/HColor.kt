package ir.jalvara.core

import androidx.compose.ui.graphics.Color
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

// ================= Palette
object HColor {
    /**
     * Ring is Accent at alpha 0x47, about 28% opacity.
     */
    val Accent     = Color(0xFF7B428C)
    val Deep       = Color(0xFF622E71)
    val Wash       = Color(0xFFF7EBFB)
    val Ring       = Color(0x477B428C)
    val Ai         = Color(0xFFA76C12)
    val Glint      = Color(0xFFE7B551)
    val Saffron    = Color(0xFFFAB72A)
    val SaffronBg  = Color(0xFFFEEDC9)
    val SaffronInk = Color(0xFF6C4302)
    val Anar       = Color(0xFFC22823)

    val WarnBg     = Color(0xFFFFF0EE)
    val WarnInk    = Color(0xFFAC1B18)

    val Up         = Color(0xFF0C6944)
    val UpBg       = Color(0xFFDEF5E8)
    val Down       = Color(0xFFAF3C3A)
    val DownBg     = Color(0xFFFFEAE8)

    val Ink        = Color(0xFF191924)
    val Muted      = Color(0xFF575763)
    val Faint      = Color(0xFF62626F)
    val Ground     = Color(0xFFF3F3F7)
    val Paper      = Color.White
    val Sunk       = Color(0xFFF4F5F9)
    /**
     * Line is Ink at alpha 0x14, about 8% opacity.
     */
    val Line       = Color(0x14191924)
    val LineStrong = Color(0xFF797986)
    val GroundSaffron = Color(0xB2F9EDD5)
    val GroundMist    = Color(0x99EEEEF4)
    val OrbInk        = Color(0xFF23232E)
    val Shimmer       = Color(0xFFB27923)
    val ChipWash      = Color(0xFFE7E7ED)
    val Series        = listOf<Color>(Accent, Color(0xFF3082B5), Ai, Color(0xFF007834), Color(0xFFBE241F))

    // ================= OKLCH → sRGB
    fun oklch(l: Float, c: Float, h: Float, alpha: Float = 1f): Color {
        // Hue is in degrees. Chroma is projected onto it to give the OKLab a and b axes.
        val hr = Math.toRadians(h.toDouble())
        val aOk = c * cos(hr)
        val bOk = c * sin(hr)
        val lp = l + 0.3963377774 * aOk + 0.2158037573 * bOk
        val mp = l - 0.1055613458 * aOk - 0.0638541728 * bOk
        val sp = l - 0.0894841775 * aOk - 1.2914855480 * bOk
        // Cubing undoes the cube-root step of OKLab. For example, oklch(1f, 0f, 0f) gives lp = mp
        // = sp = 1, so r, g and b are about 1 and the result is white.
        val lc = lp.pow(3.0)
        val mc = mp.pow(3.0)
        val sc = sp.pow(3.0)
        val r = +4.0767416621 * lc - 3.3077115913 * mc + 0.2309699292 * sc
        val g = -1.2684380046 * lc + 2.6097574011 * mc - 0.3413193965 * sc
        val b = -0.0041960863 * lc - 0.7034186147 * mc + 1.7076147010 * sc
        fun gamma(x: Double): Float {
            // Out-of-gamut channels are clipped to 0..1 before encoding.
            val v = x.coerceIn(0.0, 1.0)
            // This is the sRGB transfer curve: linear below 0.0031308 and a 1/2.4 power above it.
            return (if (v <= 0.0031308) 12.92 * v
            else 1.055 * v.pow(1.0 / 2.4) - 0.055).toFloat()
        }
        return Color(gamma(r), gamma(g), gamma(b), alpha)
    }
}
