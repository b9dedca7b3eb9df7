/*
 * Holds the app's fixed palette as named Compose colours and builds further colours from OKLCH
 * coordinates. Callers read the constants directly; oklch converts a lightness, chroma and hue in
 * degrees to an sRGB Color, with the opacity passed through unchanged.
 */
package ir.jalvara.core

import androidx.compose.ui.graphics.Color
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

// ================= Palette
object HColor {
    val accent     = Color(0xFF7B428C)
    val deep       = Color(0xFF622E71)
    val wash       = Color(0xFFF7EBFB)
    val ring       = Color(0x477B428C)
    val ai         = Color(0xFFA76C12)
    val glint      = Color(0xFFE7B551)
    val saffron    = Color(0xFFFAB72A)
    val saffronBg  = Color(0xFFFEEDC9)
    val saffronInk = Color(0xFF6C4302)
    val anar       = Color(0xFFC22823)

    val warnBg     = Color(0xFFFFF0EE)
    val warnInk    = Color(0xFFAC1B18)

    val up         = Color(0xFF0C6944)
    val upBg       = Color(0xFFDEF5E8)
    val down       = Color(0xFFAF3C3A)
    val downBg     = Color(0xFFFFEAE8)

    val ink        = Color(0xFF191924)
    val muted      = Color(0xFF575763)
    val faint      = Color(0xFF62626F)
    val ground     = Color(0xFFF3F3F7)
    val paper      = Color.White
    val sunk       = Color(0xFFF4F5F9)
    val line       = Color(0x14191924)
    val lineStrong = Color(0xFF797986)
    val groundSaffron = Color(0xB2F9EDD5)
    val groundMist    = Color(0x99EEEEF4)
    val orbInk        = Color(0xFF23232E)
    val shimmer       = Color(0xFFB27923)
    val chipWash      = Color(0xFFE7E7ED)
    /**
     * Five colours meant to be used in order, reusing accent and ai as the first and third
     * entries.
     */
    val series        = listOf<Color>(accent, Color(0xFF3082B5), ai, Color(0xFF007834), Color(0xFFBE241F))

    // ================= OKLCH → sRGB
    fun oklch(l: Float, c: Float, h: Float, alpha: Float = 1f): Color {
        // Polar to Cartesian: chroma and hue become the OKLab a and b axes, so a chroma of zero
        // gives a grey whatever the hue.
        val hr = Math.toRadians(h.toDouble())
        val aOk = c * cos(hr)
        val bOk = c * sin(hr)
        // Standard OKLab steps: map to cube-rooted LMS, cube back to linear LMS, then convert to
        // linear sRGB.
        val lp = l + 0.3963377774 * aOk + 0.2158037573 * bOk
        val mp = l - 0.1055613458 * aOk - 0.0638541728 * bOk
        val sp = l - 0.0894841775 * aOk - 1.2914855480 * bOk
        val lc = lp.pow(3.0)
        val mc = mp.pow(3.0)
        val sc = sp.pow(3.0)
        // Worked case: l=1, c=0 makes lp, mp and sp all 1, so each channel comes out at about 1.0,
        // which is white.
        val r = +4.0767416621 * lc - 3.3077115913 * mc + 0.2309699292 * sc
        val g = -1.2684380046 * lc + 2.6097574011 * mc - 0.3413193965 * sc
        val b = -0.0041960863 * lc - 0.7034186147 * mc + 1.7076147010 * sc
        fun gamma(x: Double): Float {
            // Out-of-gamut channels are clipped one by one, not mapped back, so strong chroma can
            // shift the hue. Below the threshold the sRGB curve is linear.
            val v = x.coerceIn(0.0, 1.0)
            return (if (v <= 0.0031308) 12.92 * v
            else 1.055 * v.pow(1.0 / 2.4) - 0.055).toFloat()
        }
        return Color(gamma(r), gamma(g), gamma(b), alpha)
    }
}
