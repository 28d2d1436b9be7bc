/*
 * Gives each status tone one palette colour, which callers read through its color property.
 */
package telletix.store.ui

import androidx.compose.ui.graphics.Color

import telletix.store.ui.theme.Palette

/** Semantic status colour for states that are informational, cautionary or urgent. */
enum class Tone(val color: Color) {
    Error(Palette.err),
    Warning(Palette.warn),
    Info(Palette.accent)
}
