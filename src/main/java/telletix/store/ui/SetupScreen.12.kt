/*
 * Shows the setup-finished view as a row of two columns: a summary card with a check badge, a
 * title and a body line that includes `count`, and beside it a card of three numbered next-step
 * hints above two buttons. Both buttons act only through `ui`: one calls `ui.open` with the
 * current context and "telletix.home", the other sets the screen back to `Screen.APPS`. Every
 * spacing and size value goes through `tokens.dp`.
 */
package telletix.store.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import telletix.store.R
import telletix.store.ui.components.BtnStyle
import telletix.store.ui.components.Btn
import telletix.store.ui.components.CsText
import telletix.store.ui.components.Ic
import telletix.store.ui.components.Icon
import telletix.store.ui.components.card
import telletix.store.ui.theme.LocalTokens
import telletix.store.ui.theme.Palette

@Composable
private fun DonePanel(count: Int, ui: StoreUi) {
    val tokens = LocalTokens.current
    // The context is read here, during composition, because the button click lambda runs outside
    // composition, where `LocalContext.current` cannot be read.
    val context = LocalContext.current
    // The "setup_done" test tag lets UI tests find this panel.
    Row(modifier = Modifier.fillMaxSize().testTag("setup_done"), horizontalArrangement = Arrangement.spacedBy(tokens.dp(tokens.gap)), verticalAlignment = Alignment.Top) {
        // The weights 0.4 and 0.6 split the row width between the two columns, and `fillMaxHeight`
        // gives both columns the row's full height.
        Column(modifier = Modifier.weight(0.4f).fillMaxHeight().card().padding(tokens.dp(40)), verticalArrangement = Arrangement.spacedBy(tokens.dp(16), Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(modifier = Modifier.size(tokens.dp(130)).clip(CircleShape).background(Palette.ok), contentAlignment = Alignment.Center) { Ic(Icon.Check, 78, Color.White) }
            CsText(stringResource(R.string.setup_done_title), tokens.fsXl, weight = FontWeight.Bold, align = TextAlign.Center)
            // `count` is the format argument of `setup_done_body`.
            CsText(stringResource(R.string.setup_done_body, count), tokens.fsM, color = Palette.muted, align = TextAlign.Center)
        }
        Column(modifier = Modifier.weight(0.6f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(tokens.dp(tokens.gap))) {
            // With weight 1f, this card gets whatever height is left after the unweighted button
            // row is measured, so the buttons stay at the bottom of the column.
            Column(modifier = Modifier.weight(1f).fillMaxWidth().card().padding(tokens.dp(tokens.pad)), verticalArrangement = Arrangement.spacedBy(tokens.dp(18))) {
                CsText(stringResource(R.string.setup_next_title), tokens.fsL, weight = FontWeight.Bold)
                // Numbered next-step hints
                listOf(R.string.setup_next_1, R.string.setup_next_2, R.string.setup_next_3).forEachIndexed { idx, res ->
                    Row(horizontalArrangement = Arrangement.spacedBy(tokens.dp(16)), verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.size(tokens.dp(40)).clip(CircleShape).background(Palette.mix(Palette.accent, 0.14f, Palette.s1)), contentAlignment = Alignment.Center) {
                            // `idx` starts at 0, so the three hints are labelled 1, 2 and 3.
                            CsText("${idx + 1}", 22, weight = FontWeight.Bold, color = Palette.accent)
                        }
                        // Weight 1f gives the hint text the row width left after the badge, and
                        // long hints are cut at two lines.
                        CsText(stringResource(res), tokens.fsM, maxLines = 2, modifier = Modifier.weight(1f))
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(tokens.dp(tokens.gap)), verticalAlignment = Alignment.Top) {
                // Each button has weight 1f, so the two buttons split the row width equally.
                Btn(stringResource(R.string.setup_open_mio), Icon.Play, BtnStyle.Primary, tag = "btn_open_mio", modifier = Modifier.weight(1f)) { ui.open(context, "telletix.home") }
                Btn(stringResource(R.string.setup_back), Icon.ChevronLeft, BtnStyle.Secondary, tag = "btn_setup_back", modifier = Modifier.weight(1f)) { ui.setScreen(Screen.APPS) }
            }
        }
    }
}
