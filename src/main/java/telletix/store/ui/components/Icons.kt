/*
 * Draws a line icon as round-capped strokes on a square canvas whose side comes from the shared
 * tokens. Each icon's path strings are parsed into paths once and cached across recompositions. At
 * draw time every path is scaled from its 24-unit grid to the canvas width and stroked in the
 * given color.
 */
package telletix.store.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import telletix.store.ui.theme.LocalTokens

@Composable
fun Ic(icon: Icon, size: Int, color: Color, modifier: Modifier = Modifier) {
    val t = LocalTokens.current
    // Keyed on the icon only, so changing size or color reuses the parsed paths.
    val paths = remember(icon) { icon.paths.map { PathParser().parsePathString(it).toPath() } }
    Canvas(modifier = modifier.size(t.dp(size)), onDraw = {
        // Icon paths are authored on a 24-unit grid.
        val s = this.size.width / 24f
        withTransform({ scale(s, s, pivot = Offset.Zero) }) {
            paths.forEach {
                // The 2-unit stroke sits inside the scale transform, so its drawn width grows with
                // the canvas: a 48-pixel-wide canvas gives s = 2 and a 4-pixel stroke.
                drawPath(
                    it,
                    color,
                    style = Stroke(
                        width = 2f,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
            }
        }
    })
}

// Placeholder art: one plain shape per icon on the 24-unit grid, shapes telling the icons apart.
enum class Icon(vararg val paths: String) {
    Refresh("M4 12a8 8 0 1 0 16 0a8 8 0 1 0 -16 0Z"),
    Check("M5 12L10 17L19 7"),
    X("M6 6L18 18M18 6L6 18"),
    TriangleAlert("M12 3L22 20H2Z"),
    ShieldX("M12 2L21 7V17L12 22L3 17V7Z"),
    Download("M6 4H18L12 14ZM4 19H20"),
    Wifi("M2 9Q12 0 22 9L12 21Z"),
    WifiOff("M2 9Q12 0 22 9L12 21ZM3 3L21 21"),
    Play("M7 4V20L19 12Z"),
    Package("M4 4H20V20H4Z"),
    ChevronLeft("M15 4L7 12L15 20"),
    ArrowLeft("M20 12H4M10 6L4 12L10 18"),
    Arrow("M4 12H20M14 6L20 12L14 18"),
    ArrowUp("M12 20V4M6 10L12 4L18 10"),
    ArrowDown("M12 4V20M6 14L12 20L18 14"),
    ArrowUpCircle("M12 3L21 12L12 21L3 12Z"),
    Rocket("M12 2L17 14L12 22L7 14Z"),
    Layers("M4 6H20M4 12H20M4 18H20"),
    Clock("M8 3H16L21 8V16L16 21H8L3 16V8Z"),
    Trash("M5 6H19L17 21H7Z"),
    SquareStack("M3 8H16V21H3ZM8 3H21V16"),
    Sparkles("M12 2L14 10L22 12L14 14L12 22L10 14L2 12L10 10Z"),
    Mic("M9 3H15V15H9Z"),
    MapPin("M12 22L5 10A7 7 0 1 1 19 10Z"),
    Home("M3 11L12 3L21 11V21H3Z"),
    HardDrive("M2 8H22V16H2Z"),
}
