/*
 * Shows the device setup flow as one screen. It collects the setup state and the Wi-Fi flag from
 * the backend, maps the phase to a four-step stepper index and picks a single body panel.
 * Installed apps are reloaded once on first composition, and the plan is refreshed again whenever
 * the catalog items or connectivity change. The panels hold no state of their own: they render the
 * setup and job state and pass button taps to StoreUi actions.
 */
package telletix.store.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import telletix.store.R
import telletix.store.catalog.CatalogState
import telletix.store.install.JobsState
import telletix.store.setup.SetupPhase
import telletix.store.setup.SetupStepState
import telletix.store.setup.StepStatus
import telletix.store.ui.components.BtnStyle
import telletix.store.ui.components.Btn
import telletix.store.ui.components.Icon
import telletix.store.ui.theme.Mono
import telletix.store.ui.theme.Palette
import telletix.store.ui.theme.localTokens

@Composable
fun SetupScreen(cs: CatalogState, jobs: JobsState, ui: StoreUi) {
    val tokens = localTokens.current
    val setup = ui.backend.setup
    val state by setup.state.collectAsState()
    val wifiOk by ui.backend.wifi.collectAsState()
    LaunchedEffect(Unit) { ui.backend.reloadInstalled() }
    // Recalcula el plan cuando cambia el catálogo o la conectividad.
    LaunchedEffect(cs.items, wifiOk) { setup.refreshPlan() }
    // Both the install run and optimization count as running, so losing Wi-Fi during either one
    // does not drop the user into the gate.
    val running = state.phase == SetupPhase.RUNNING || state.phase == SetupPhase.OPTIMIZING
    // The gate needs Wi-Fi down, nothing running and a phase other than DONE. For example, READY
    // or OPT_FAILED without Wi-Fi gate the screen, but OPTIMIZING without Wi-Fi does not.
    val gate = !wifiOk && !running && state.phase != SetupPhase.DONE
    // Paso activo del stepper: 0 Wi-Fi, 1 instalación, 2 optimización, 3 listo.
    val stepIndex = when {
        // The gate is checked first, so a READY or OPT_FAILED state without Wi-Fi still highlights
        // step 0 rather than its phase step.
        gate -> 0
        state.phase == SetupPhase.DONE -> 3
        state.phase == SetupPhase.OPTIMIZING || state.phase == SetupPhase.OPT_FAILED -> 2
        else -> 1
    }
    Column(
        modifier = Modifier.fillMaxSize().background(Palette.bg).padding(tokens.dp(tokens.pad)),
        verticalArrangement = Arrangement.spacedBy(tokens.dp(tokens.gap)),
    ) {
        ScreenHeader(stringResource(R.string.setup_title), stringResource(R.string.setup_subtitle), ui)
        Stepper(stepIndex)
        // weight(1f) gives the body all the height left under the header and the stepper.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Order matters here: the gate wins over everything, and an empty step list wins over
            // every phase, so an empty plan shows the refresh prompt even in DONE.
            when {
                gate -> WifiGate(
                    state.steps.sumOf { if (it.status == StepStatus.DONE) 0L else it.item.app.totalSize },
                    ui,
                )
                state.steps.isEmpty() -> Centered(
                    icon = Icon.Package,
                    title = stringResource(R.string.setup_empty),
                    subtitle = null,
                ) {
                    Btn(
                        stringResource(R.string.action_refresh),
                        Icon.Refresh,
                        BtnStyle.Secondary,
                        tag = "btn_refresh_setup",
                        enabled = !cs.refreshing,
                        onClick = { ui.refresh() },
                    )
                }
                state.phase == SetupPhase.DONE -> DonePanel(state.steps.size, ui)
                // OPTIMIZING and OPT_FAILED share one panel, which receives the full state, phase
                // included.
                state.phase == SetupPhase.OPTIMIZING -> OptimizePanel(state, ui)
                state.phase == SetupPhase.OPT_FAILED -> OptimizePanel(state, ui)
                state.phase == SetupPhase.READY -> ReadyPanel(state.steps, state.doneCount, ui)
                else -> RunningPanel(state.steps, state.doneCount, jobs, ui)
            }
        }
    }
}

/**
 * Bloqueo por falta de Wi-Fi: muestra el tamaño estimado de la descarga pendiente
 * y permite volver a comprobar la conexión.
 */
@Composable
private fun WifiGate(totalBytes: Long, ui: StoreUi) {
    val tokens = localTokens.current
    Centered(
        icon = Icon.Wifi,
        title = stringResource(R.string.setup_gate_title),
        subtitle = stringResource(R.string.setup_gate_sub),
        tint = Palette.amber,
    ) {
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(tokens.dp(8)),
        ) {
            Text(
                text = telletix.store.ui.i18n.tr("checklist.wifi"),
                color = Palette.text_dim,
                style = MaterialTheme.typography.bodySmall,
            )
            // The figure is approximate, so it is prefixed with ≈ and formatted by humanSize.
            Text(
                text = "≈ ${totalBytes.humanSize()}",
                color = Palette.text_strong,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = Mono,
            )
            // Rechecking only asks StoreUi. The gate goes away once the wifi flow emits true and
            // the screen recomposes.
            Btn(
                stringResource(R.string.setup_recheck),
                Icon.Refresh,
                BtnStyle.Primary,
                tag = "btn_recheck",
                onClick = { ui.recheckWifi() },
            )
        }
    }
}

/**
 * The body for the READY phase: the planned step cards plus actions that appear depending on how
 * far the steps have got.
 */
@Composable
private fun ReadyPanel(steps: List<SetupStepState>, doneCount: Int, ui: StoreUi) {
    val tokens = localTokens.current
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(tokens.dp(tokens.gap))) {
        Text(
            text = stringResource(R.string.setup_steps_sub),
            color = Palette.text_muted,
            style = MaterialTheme.typography.bodySmall,
        )
        LazyVerticalGrid(
            columns = GridCells.Adaptive(280.dp),
            modifier = Modifier.heightIn(max = 460.dp),
            verticalArrangement = Arrangement.spacedBy(tokens.dp(10)),
            horizontalArrangement = Arrangement.spacedBy(tokens.dp(10)),
        ) {
            // Cards are keyed by app id, so each card keeps its own composition state when the
            // step list changes or reorders.
            items(steps, key = { it.item.app.id }) { step -> SetupStepCard(step, ui.backend) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(tokens.dp(8))) {
            // Verify is offered only once at least one step reports done.
            if (doneCount > 0) {
                Btn(stringResource(R.string.setup_verify), Icon.Check, BtnStyle.Secondary,
                    tag = "btn_verify_setup", onClick = { ui.verifySetup() })
            }
            // Optimizar UI: visible mientras queden apps sin pulir.
            if (steps.any { it.status != StepStatus.POLISHED }) {
                Btn(stringResource(R.string.setup_optimize), Icon.Sparkles, BtnStyle.Accent,
                    tag = "btn_optimize", onClick = { ui.optimizeUi() })
            }
            // Exit is always available, whatever the step statuses are.
            Btn(stringResource(R.string.setup_exit), Icon.ArrowLeft, BtnStyle.Ghost,
                tag = "btn_exit_setup", onClick = { ui.exitSetup() })
        }
    }
}

/**
 * The body while an install run is in progress: the overall count and percentage, a bar, the
 * current job line, and the same step grid as the ready panel.
 */
@Composable
private fun RunningPanel(steps: List<SetupStepState>, doneCount: Int, jobs: JobsState, ui: StoreUi) {
    val tokens = localTokens.current
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(tokens.dp(tokens.gap))) {
        // The overall fraction is scaled and truncated to a whole percent, e.g. 0.374 becomes 37.
        val percent = ((jobs.overall.fraction) * 100).toInt()
        Text(
            text = stringResource(R.string.status_installing_setup, doneCount, steps.size, percent),
            color = Palette.text,
            style = MaterialTheme.typography.titleSmall,
            fontFamily = Mono,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
        // The lambda form reads the fraction when the indicator draws, so the bar follows
        // jobs.overall.
        LinearProgressIndicator(
            progress = { jobs.overall.fraction },
            modifier = Modifier.fillMaxWidth().height(tokens.dp(6)),
            color = Palette.accent,
            trackColor = Palette.line,
        )
        // Shown only while a job is active, as a single ellipsized line such as "label · 42% · …".
        jobs.current?.let { cur ->
            Text(
                text = "${cur.label} · ${(cur.progress * 100).toInt()}% · ${stringResource(R.string.device_under_setup)}",
                color = Palette.text_muted,
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(280.dp),
            modifier = Modifier.heightIn(max = 460.dp),
            verticalArrangement = Arrangement.spacedBy(tokens.dp(10)),
            horizontalArrangement = Arrangement.spacedBy(tokens.dp(10)),
        ) {
            items(steps, key = { it.item.app.id }) { step -> SetupStepCard(step, ui.backend) }
        }
        // The only action during a run. It hands the cancellation to StoreUi.
        Btn(stringResource(R.string.setup_cancel), Icon.ArrowLeft, BtnStyle.Ghost,
            tag = "btn_cancel_setup", onClick = { ui.cancelSetup() })
    }
}

/**
 * The body for the DONE phase: the finished step count in the subtitle and a primary exit button.
 */
@Composable
private fun DonePanel(stepCount: Int, ui: StoreUi) {
    Centered(
        icon = Icon.Check,
        title = stringResource(R.string.setup_done_title),
        subtitle = stringResource(R.string.setup_done_sub, stepCount),
        tint = Palette.success,
    ) {
        Btn(stringResource(R.string.setup_exit), Icon.ArrowLeft, BtnStyle.Primary,
            tag = "btn_exit_setup_done", onClick = { ui.exitSetup() })
    }
}
