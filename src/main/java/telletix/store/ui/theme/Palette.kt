/*
 * Holds the fixed light-theme colors: surfaces Bg through S3, text colors, translucent line colors
 * derived from Fg, status colors and a list of hues. The mix helper blends two colors linearly.
 */
package telletix.store.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

object Palette {
    val Bg = Color(0xFFF3F5F7)
    val S1 = Color(0xFFFFFFFF)
    val S2 = Color(0xFFEDF0F3)
    val S3 = Color(0xFFDDE3E9)
    val Fg = Color(0xFF0D1620)
    val Muted = Color(0xFF3B4756)
    /**
     * Line and Edge are Fg at 10% alpha, so they follow any change to Fg.
     */
    val Line = Fg.copy(alpha = 0.10f)
    val Line2 = Fg.copy(alpha = 0.24f)
    val Edge = Fg.copy(alpha = 0.10f)
    val Accent = Color(0xFF00796B)
    val OnAccent = Color(0xFFFFFFFF)
    val Ok = Color(0xFF1B7A3A)
    val Warn = Color(0xFF8A5300)
    val Err = Color(0xFFB3261E)

    val Hues = listOf(
        Color(0xFFFF5A52),
        Color(0xFF3AD1B0),
        Color(0xFFFF9A1F),
        Color(0xFF4FB6FF),
        Color(0xFF9A86FF),
        Color(0xFFE05CA8),
        Color(0xFF6BBF59),
    )

    // Blends from b towards a; p is the share of a.
    fun mix(a: Color, p: Float, b: Color): Color = lerp(b, a, p)
}
