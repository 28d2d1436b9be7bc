/*
 * Shows the setup flow while it runs: a card with progress, or with the first failed step's error,
 * next to a scrolling timeline of the steps. RunningPanel works out the failed and active steps
 * and the progress fraction from the step list and index i. The card's buttons call
 * ui.backend.setup: start() to retry, cancel() to cancel. Each timeline row is drawn by
 * TimelineItem and keyed by package name.
 */
package telletix.store.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import telletix.store.R
import telletix.store.install.JobsState
import telletix.store.install.toUiText
import telletix.store.setup.SetupStepState
import telletix.store.setup.StepStatus
import telletix.store.ui.components.BtnStyle
import telletix.store.ui.components.Btn
import telletix.store.ui.components.CsText
import telletix.store.ui.components.Ic
import telletix.store.ui.components.Icon
import telletix.store.ui.components.Meta
import telletix.store.ui.components.card
import telletix.store.ui.theme.LocalTokens
import telletix.store.ui.theme.Palette

// Panel that lists the setup steps while they run, with the current step,
// any error, and the retry or cancel action.
@Composable
private fun RunningPanel(all: List<SetupStepState>, i: Int, state: JobsState, ui: StoreUi) {
    val t = LocalTokens.current
    // A failed step wins over an active one, so the card shows the error view as soon as any step
    // fails, and only the first failure is shown.
    val failed = all.firstOrNull { it.status == StepStatus.FAILED }
    val active = all.firstOrNull { it.status == StepStatus.ACTIVE }
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(t.dp(32)), verticalAlignment = Alignment.CenterVertically) {
        // left card
        Column(
            Modifier.width(t.dp(560)).card().padding(t.dp(t.pad)),
            verticalArrangement = Arrangement.spacedBy(t.dp(t.gap)),
            horizontalAlignment = Alignment.Start,
        ) {
            if (failed == null) {
                // The step number is capped at the total. With i at 3 and 3 steps, the label shows
                // 3 rather than 4 once every step is done.
                CsText(stringResource(R.string.setup_running, (i + 1).coerceAtMost(all.size), all.size), t.fsXl - 4, FontWeight.Bold)
                active?.let { Meta(it.item.app.name) }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(t.dp(12)), verticalAlignment = Alignment.CenterVertically) {
                    Ic(Icon.TriangleAlert, 40, Palette.err)
                    CsText(failed.item.app.name, t.fsL, FontWeight.Bold, maxLines = 1)
                }
                val context = LocalContext.current
                CsText(text(context, failed.error!!.toUiText()), t.fsM - 2, color = Palette.fg, maxLines = 4, modifier = Modifier.testTag("setup_error"))
            }
            // Progress is i over the step count, e.g. i=2 of 5 steps gives 0.4. The count is
            // forced to at least 1 so an empty list gives 0 instead of 0/0.
            val p = i / all.size.toFloat().coerceAtLeast(1f)
            Bar(p, 12, if (failed != null) Palette.err else Palette.accent)
            if (failed != null) {
                // Keying remember on ui keeps the same lambda across recompositions, and a retry
                // runs the whole setup again through start().
                BigRetry(remember(ui) { { ui.backend.setup.start() } })
            } else {
                Btn(stringResource(R.string.setup_cancel), style = BtnStyle.Ghost, testTag = "btn_setup_cancel",
                    onClick = remember(ui) { { ui.backend.setup.cancel() } })
            }
        }
        // timeline
        val scrollIndex = all.indexOfFirst { it.status == StepStatus.ACTIVE || it.status == StepStatus.FAILED }.coerceAtLeast(0)
        // The list content is rebuilt only when the steps or jobs state change. Keying items by
        // package name keeps each row's identity while statuses move.
        val listContent: LazyListScope.() -> Unit = remember(all, state) {
            { itemsIndexed(all, key = { _, s -> s.item.app.packageName }) { _, s ->
                TimelineItem(all, state, s)
            } }
        }
        // The timeline scrolls to the first active or failed step, or to the top when there is
        // none.
        Timeline(scrollIndex, Modifier.weight(1f).fillMaxHeight(), listContent)
    }
}

/**
 * Called once per step from the timeline's list content, with the whole step list and jobs state
 * passed along with the step.
 */
@Composable
private fun TimelineItem(all: List<SetupStepState>, state: JobsState, s: SetupStepState) {
}
