/*
 * Draws a full-width rounded button for the setup screen, with every dimension taken from the
 * theme tokens of the current composition.
 */
package telletix.store.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import telletix.store.ui.components.CsText
import telletix.store.ui.components.Icon
import telletix.store.ui.components.Ic
import telletix.store.ui.theme.LocalTokens
import telletix.store.ui.theme.Palette

/* Wide tappable action button with an icon and a label on the accent colour. */
@Composable
fun BigButton(label: String, icon: Icon, tag: String, onClick: () -> Unit) {
    // Height, corner radius and spacing all come from these tokens through tk.dp, so the button
    // follows whatever tokens the surrounding theme supplies.
    val tk = LocalTokens.current
    // Clip comes before background and clickable, so the accent fill and the press feedback both
    // follow the rounded corners. Height is the tap token plus 10 percent: a tap of 60 gives 66.
    // spacedBy with CenterHorizontally keeps icon and label 14 apart and centres them together.
    Row(
        modifier = Modifier.testTag(tag).fillMaxWidth().height(tk.dp(tk.tap * 1.10f))
            .clip(RoundedCornerShape(tk.dp(tk.radius + 4))).background(Palette.accent)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(tk.dp(14), Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icon and label both use onAccent so they stand out against the accent fill.
        Ic(icon, size = 38, color = Palette.onAccent)
        CsText(label, size = tk.fsL, weight = FontWeight.Bold, color = Palette.onAccent)
    }
}
