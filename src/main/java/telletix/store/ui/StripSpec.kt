/*
 * Groups a label, an icon, bg and fg colours and a right string; the class is private to this
 * file.
 */
package telletix.store.ui

import androidx.compose.ui.graphics.Color

import telletix.store.ui.components.Icon

private data class StripSpec(val label: String, val icon: Icon, val bg: Color, val fg: Color, val right: String)
