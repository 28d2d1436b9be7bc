/*
 * Shows the screen before setup runs, built from the list of setup steps and the count already
 * done. A header gives the step count next to an always-shown Wi-Fi OK chip, a grid in the middle
 * shows one tile per step, and a bottom button calls the backend's setup start. Only the button
 * label changes with progress.
 */
package telletix.store.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import telletix.store.R
import telletix.store.setup.SetupStepState
import telletix.store.ui.components.Ic
import telletix.store.ui.components.CsText
import telletix.store.ui.components.Meta
import telletix.store.ui.theme.LocalTokens
import telletix.store.ui.theme.Palette

// Ready panel: lists the bundles to install and the button that starts setup.
@Composable
private fun ReadyPanel(steps: List<SetupStepState>, done: Int, ui: StoreUi) {
    val t = LocalTokens.current
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(t.dp(t.gap))) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(t.dp(14))) {
            Column(Modifier.weight(1f)) {
                CsText(stringResource(R.string.setup_ready_title), t.fsL, FontWeight.Bold)
                // The step count is passed as the format argument of the body string.
                Meta(stringResource(R.string.setup_ready_body, steps.size))
            }
            Row(
                Modifier.clip(RoundedCornerShape(t.dp(t.radius)))
                    .background(Palette.mix(Palette.ok, 0.14f, Palette.s1))
                    .padding(horizontal = t.dp(16), vertical = t.dp(8)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(t.dp(8)),
            ) {
                Ic(telletix.store.ui.components.Icon.Wifi, 26, Palette.ok)
                CsText(stringResource(R.string.setup_wifi_ok), t.fsS + 2, FontWeight.SemiBold,
                    color = Palette.ok)
            }
        }
        // Adaptive cells fit as many columns as the width allows, each at least 560 in
        // token-scaled dp. A panel a little over 1120 wide therefore gets two columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(t.dp(560)),
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("bundle_grid"),
            verticalArrangement = Arrangement.spacedBy(t.dp(14)),
            horizontalArrangement = Arrangement.spacedBy(t.dp(t.gap)),
        ) {
            // Each tile is keyed by the package name so it keeps its identity across
            // recomposition. Compose's lazy grids require unique keys, so two steps with the same
            // package would fail.
            items(steps.size, key = { steps[it].item.app.packageName }) { BundleTile(steps[it]) }
        }
        // With 3 of 8 steps done, the resume label is built from 3 and 8. With none done, the
        // plain go label is used. The click calls start() in both cases.
        BigButton(
            if (done > 0) stringResource(R.string.setup_resume, done, steps.size)
            else stringResource(R.string.setup_go),
            telletix.store.ui.components.Icon.Rocket, "btn_setup",
        ) { ui.backend.setup.start() }
    }
}
