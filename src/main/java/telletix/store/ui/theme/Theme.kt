/*
 * Wraps content in the app theme. It derives Tokens from the screen width against a 1920-wide
 * reference and builds a Material light color scheme from Palette. It provides both, along with a
 * density whose font scale is pinned to 1. Code outside this theme reads tokens with scale 1.
 */
package telletix.store.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

val LocalTokens = staticCompositionLocalOf { Tokens(1f) }

@Composable
fun CarStoreTheme(content: @Composable () -> Unit) {
    val cfg = LocalConfiguration.current
    // Rebuilt only when the width changes; a 960 dp wide screen gives scale 0.5.
    val tokens = remember(cfg.screenWidthDp) { Tokens(cfg.screenWidthDp / 1920f) }
    val density = LocalDensity.current

    val scheme = lightColorScheme(
        primary = Palette.accent,
        onPrimary = Palette.onAccent,
        background = Palette.bg,
        onBackground = Palette.fg,
        surface = Palette.s1,
        onSurface = Palette.fg,
        error = Palette.err,
    )

    CompositionLocalProvider(
        LocalTokens provides tokens,
        LocalDensity provides Density(density.density, fontScale = 1f),
    ) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
