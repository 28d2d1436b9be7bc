/*
 * Holds the fixed light-theme colors: surfaces Bg through S3, text colors, translucent line colors
 * derived from Fg, status colors and a list of hues. The mix helper blends two colors linearly.
 */
package telletix.store.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

object Palette {
    val bg = Color(0xFFF3F5F7)
    val s1 = Color(0xFFFFFFFF)
    val s2 = Color(0xFFEDF0F3)
    val s3 = Color(0xFFDDE3E9)
    val fg = Color(0xFF0D1620)
    val muted = Color(0xFF3B4756)
    /**
     * Line and Edge are Fg at 10% alpha, so they follow any change to Fg.
     */
    val line = fg.copy(alpha = 0.10f)
    val line2 = fg.copy(alpha = 0.24f)
    val edge = fg.copy(alpha = 0.10f)
    val accent = Color(0xFF00796B)
    val onAccent = Color(0xFFFFFFFF)
    val ok = Color(0xFF1B7A3A)
    val warn = Color(0xFF8A5300)
    val err = Color(0xFFB3261E)

    val hues = listOf(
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
