/*
 * Holds design sizes in layout pixels and converts them to Dp and sp by multiplying by scale and a
 * fixed density factor.
 */
package telletix.store.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class Tokens(val scale: Float) {
    val fsXl: Int = 44
    val fsL: Int = 32
    val fsM: Int = 26
    val fsS: Int = 22
    val radius = 14
    val radiusCard = 20
    val tap = 96
    val icon = 96
    val pad = 32
    val gap = 24
    /**
     * With scale 0.5, dp(96) gives 96 × 0.5 × 0.78 = 37.44 dp.
     */
    fun dp(px: Number): Dp = (px.toFloat() * scale * DP_DENSITY).dp
    fun sp(px: Number): TextUnit = (px.toFloat() * scale * SP_DENSITY).sp

    companion object {
        const val DP_DENSITY = 0.78f
        const val SP_DENSITY = 0.9f
    }
}
