/*
 * Draws a one-row header for store sub-screens. It has a tappable back control that switches the
 * shared StoreUi to the apps screen, a title column that takes the spare width, and any trailing
 * content the caller passes in.
 */
package telletix.store.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import telletix.store.R
import telletix.store.ui.components.CsText
import telletix.store.ui.components.Ic
import telletix.store.ui.components.Icon
import telletix.store.ui.theme.LocalTokens
import telletix.store.ui.theme.Palette

// The screen's header: a back button on the left, the title and an optional
// subtitle, and then any extra content passed in.
@Composable
fun ScreenHeader(title: String, subtitle: String?, ui: StoreUi, content: @Composable () -> Unit = {}) {
    // All sizes and font sizes come from the current theme tokens, so the header scales with them.
    val tk = LocalTokens.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(tk.dp(20)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The clip comes before clickable, so the press feedback stays inside the rounded shape;
        // the padding comes after, so the touch area includes it.
        Row(
            Modifier
                .testTag("back")
                .clip(RoundedCornerShape(tk.dp(tk.radius)))
                .clickable { ui.screen = Screen.APPS }
                .padding(horizontal = tk.dp(4), vertical = tk.dp(4)),
            horizontalArrangement = Arrangement.spacedBy(tk.dp(6)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Ic(Icon.ChevronLeft, 30, Palette.accent)
            CsText(stringResource(R.string.back_to_store), tk.fsM, weight = FontWeight.SemiBold, color = Palette.accent, maxLines = 1)
        }
        // The weight makes the title take the width left over, so a long title is cut to one line
        // instead of pushing the trailing content out.
        Column(Modifier.weight(1f)) {
            // For example, a token fsXl of 30 gives a 26 title.
            CsText(title, tk.fsXl - 4, weight = FontWeight.Bold, maxLines = 1, letterSpacing = -0.3f)
            if (subtitle != null) CsText(subtitle, tk.fsS + 2, color = Palette.muted, maxLines = 1)
        }
        // Trailing content sits at the right edge; the default empty lambda draws nothing.
        content()
    }
}
