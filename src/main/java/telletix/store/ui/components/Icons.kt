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
