/*
 * Renders the optimize step of setup from a SetupState: a fixed-width card with a title, a status
 * line, a progress bar and one action button, beside a scrolling timeline with one line per
 * optimize row. OptimizePanel picks the running or the failed layout from the setup phase.
 * OPT_LINE turns each row's status into text using the string ids in TimelineLines and passes it
 * to Line. The two buttons call into ui.backend.setup.
 */
package telletix.store.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import telletix.store.R
import telletix.store.setup.OptStatus
import telletix.store.setup.SetupPhase
import telletix.store.setup.SetupState
import telletix.store.ui.components.Btn
import telletix.store.ui.components.BtnStyle
import telletix.store.ui.components.CsText
import telletix.store.ui.components.Ic
import telletix.store.ui.components.Icon
import telletix.store.ui.components.Meta
import telletix.store.ui.components.card
import telletix.store.ui.theme.LocalTokens
import telletix.store.ui.theme.Palette

@Composable private fun OptimizePanel(s: SetupState, ui: StoreUi) {
    val t = LocalTokens.current
    val rows = s.opt
    // The layout choice rests on the phase alone, not on whether any row has status FAILED.
    val failed = s.phase == SetupPhase.OPT_FAILED
    val active = rows.firstOrNull { it.status == OptStatus.ACTIVE }
    // Only the active and failed ids are given here; OPT_LINE treats the done and pending ids as
    // possibly null.
    val lines = TimelineLines(active = R.string.setup_opt_active, failed = R.string.setup_opt_failed)
    Row(
        modifier = Modifier.fillMaxSize().testTag("setup_optimize"),
        horizontalArrangement = Arrangement.spacedBy(t.dp(32)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.width(t.dp(560)).card().padding(t.dp(t.pad)),
            verticalArrangement = Arrangement.spacedBy(t.dp(t.gap)), horizontalAlignment = Alignment.Start) {
            if (failed) {
                Row(horizontalArrangement = Arrangement.spacedBy(t.dp(12)), verticalAlignment = Alignment.CenterVertically) {
                    Ic(Icon.TriangleAlert, 40, Palette.warn)
                    CsText(stringResource(R.string.setup_opt_incomplete_title), size = t.fsL, weight = FontWeight.Bold,
                        modifier = Modifier.testTag("opt_title"))
                }
                // The body counts DONE rows directly rather than reading optDone, so 3 of 5 rows
                // DONE formats as 3 and 5.
                CsText(stringResource(R.string.setup_opt_incomplete_body, rows.count { it.status == OptStatus.DONE },
                    rows.size), size = t.fsM - 2, color = Palette.muted, lines = 4)
            } else {
                // Shows the 1-based number of the step in progress; optDone + 1 is capped at
                // rows.size, so with optDone 5 of 5 it reads 5 of 5 rather than 6.
                CsText(stringResource(R.string.setup_opt_running, (s.optDone + 1).coerceAtMost(rows.size), rows.size),
                    size = t.fsXl - 4, weight = FontWeight.Bold, modifier = Modifier.testTag("opt_title"))
                // While waitPark is set, the park warning replaces the active app name or hint
                // line.
                if (s.waitPark) {
                    Row(horizontalArrangement = Arrangement.spacedBy(t.dp(12)), verticalAlignment = Alignment.CenterVertically) {
                        Ic(Icon.TriangleAlert, 34, Palette.warn)
                        CsText(stringResource(R.string.setup_opt_park), size = t.fsM, weight = FontWeight.SemiBold,
                            color = Palette.warn, modifier = Modifier.testTag("opt_park"))
                    }
                } else Meta(active?.item?.app?.name ?: stringResource(R.string.setup_opt_hint))
            }
            // The denominator is floored at 1 so an empty row list gives 0 instead of NaN; optDone
            // 2 with 4 rows gives 0.5.
            val frac = s.optDone / rows.size.toFloat().coerceAtLeast(1f)
            Bar(frac, height = 12, color = if (failed) Palette.warn else Palette.accent)
            // remember(ui) keeps one lambda instance across recompositions while ui is the same
            // object; retry calls start(), skip calls pauseOptimize().
            if (failed) Btn(stringResource(R.string.setup_opt_retry), Icon.Refresh, BtnStyle.Primary,
                "btn_opt_retry", Modifier.fillMaxWidth(), onClick = remember(ui) { { ui.backend.setup.start() } })
            else Btn(stringResource(R.string.setup_opt_skip), style = BtnStyle.Ghost, tag = "btn_opt_skip",
                onClick = remember(ui) { { ui.backend.setup.pauseOptimize() } })
        }
        // Focus the first row that is running or has failed.
        Timeline(rows.indexOfFirst { it.status == OptStatus.ACTIVE || it.status == OptStatus.FAILED }.coerceAtLeast(0),
            Modifier.weight(1f).fillMaxHeight()) {
            // Items are keyed by package name, so two rows sharing a package would give duplicate
            // keys, which the lazy list rejects.
            itemsIndexed(rows, key = { _, r -> r.item.app.packageName }) { _, r -> OPT_LINE(r.item.app.packageName, r.status,
                r.item.app.name, r.item.cleared?.detail, r.item.reinstallErr, lines) }
        }
    }
}
@Composable private fun OPT_LINE(pkg: String, st: OptStatus, name: String, done: String?, err: String?, l: TimelineLines) {
    // The text is null whenever the matching TimelineLines id is null, and Line receives it as is.
    val text = when (st) { OptStatus.ACTIVE -> stringResource(l.active, name)
        // A DONE row with no cleared detail formats with an empty string.
        OptStatus.DONE -> l.done?.let { stringResource(it, done ?: "") }
        // A FAILED row with no reinstallErr falls back to the generic setup_failed string.
        OptStatus.FAILED -> l.failed?.let { stringResource(it, err ?: stringResource(R.string.setup_failed)) }
        OptStatus.PENDING -> l.pending?.let { stringResource(it, name) } }
    Line(pkg, text, st)
}
