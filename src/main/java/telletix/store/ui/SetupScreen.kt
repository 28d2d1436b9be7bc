/*
 * Draws a one-row header for store sub-screens. It has a tappable back control that switches the
 * shared StoreUi to the apps screen, a title column that takes the spare width, and any trailing
 * content the caller passes in.
 */

package telletix.store.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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
import telletix.store.catalog.CatalogState
import telletix.store.install.DownloadProgress
import telletix.store.install.JobState
import telletix.store.install.JobsState
import telletix.store.install.Step
import telletix.store.install.labelRes
import telletix.store.install.toUiText
import telletix.store.setup.OptRow
import telletix.store.setup.OptStatus
import telletix.store.setup.SetupPhase
import telletix.store.setup.SetupState
import telletix.store.setup.SetupStepState
import telletix.store.setup.StepStatus
import telletix.store.ui.components.AppIcon
import telletix.store.ui.components.Btn
import telletix.store.ui.components.BtnStyle
import telletix.store.ui.components.CsText
import telletix.store.ui.components.Ic
import telletix.store.ui.components.Icon
import telletix.store.ui.components.Meta
import telletix.store.ui.components.card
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

/*
 * Shows the device setup flow as one screen. It collects the setup state and the Wi-Fi flag from
 * the backend, maps the phase to a four-step stepper index and picks a single body panel.
 * Installed apps are reloaded once on first composition, and the plan is refreshed again whenever
 * the catalog items or connectivity change. The panels hold no state of their own: they render the
 * setup and job state and pass button taps to StoreUi actions.
 */
@Composable
fun SetupScreen(cs: CatalogState, jobs: JobsState, ui: StoreUi) {
    val tokens = LocalTokens.current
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
                    body = null,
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

/*
 * Draws the setup progress bar as one row of four stages, each a circle with its label, joined by
 * bars. The caller's step index alone decides each stage's state and colours, so there is no other
 * state to manage.
 *
 * Stages with an index below step count as done, the stage at step is current, and later stages
 * are pending; a step of 4 or more marks all four done, and a negative step marks none current.
 */
@Composable
private fun Stepper(step: Int) {
    val t = LocalTokens.current
    val names = listOf(
        R.string.setup_stage_wifi,
        R.string.setup_stage_install,
        R.string.setup_stage_opt,
        R.string.setup_stage_done,
    )
    Row(
        Modifier.fillMaxWidth().testTag("stepper"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // For example, with step = 2, stages 0 and 1 are done, stage 2 is current and stage 3 is
        // pending.
        names.forEachIndexed { i, label ->
            val done = i < step
            val current = i == step
            Row(
                horizontalArrangement = Arrangement.spacedBy(t.dp(10)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(t.dp(40)).clip(CircleShape).background(
                        when {
                            done -> Palette.ok
                            current -> Palette.accent
                            else -> Palette.s3
                        },
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Done stages swap their number for a check icon, so the number i + 1 only
                    // shows on current and pending stages.
                    if (done) {
                        Ic(Icon.Check, size = 24, color = Color.White)
                    } else {
                        CsText(
                            "${i + 1}",
                            size = 22,
                            weight = FontWeight.Bold,
                            color = if (current) Color.White else Palette.fg,
                        )
                    }
                }
                // Only pending stages get the muted label; done and current labels stay in the
                // foreground colour.
                CsText(
                    stringResource(label),
                    size = t.fsM,
                    weight = FontWeight.SemiBold,
                    color = if (!current && !done) Palette.muted else Palette.fg,
                    maxLines = 1,
                )
            }
            // Connector bar between this stage and the next one
            if (i < names.lastIndex) {
                // Each bar takes weight 1f, so the three bars split the width left over after the
                // stages evenly, and a bar turns ok-coloured once the stage on its left is done.
                Box(
                    Modifier.weight(1f)
                        .padding(horizontal = t.dp(16))
                        .height(t.dp(4))
                        .clip(CircleShape)
                        .background(if (done) Palette.ok else Palette.s3),
                )
            }
        }
    }
}

/*
 * Builds the Wi-Fi gate of the setup screen as a full-size card holding an icon, a title, optional
 * body text and a row of buttons. WifiGate picks the body string from a byte count. It fills the
 * button slot of Centered with two actions that call into StoreUi and its backend. Centered takes
 * all sizes from LocalTokens, so spacing and fonts follow the current theme tokens.
 *
 * Children are spaced t.dp(16) apart and grouped in the vertical centre of the card; color tints
 * only the icon and defaults to Palette.muted.
 */
@Composable
private fun Centered(icon: Icon, title: String, body: String?, color: Color = Palette.muted, buttons: @Composable () -> Unit) {
    val t = LocalTokens.current
    Column(
        Modifier
            .fillMaxSize()
            .card()
            .padding(t.dp(40)),
        verticalArrangement = Arrangement.spacedBy(t.dp(16), Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Ic(icon, size = 96, color = color)
        CsText(title, size = t.fsXl - 4, weight = FontWeight.Bold, align = TextAlign.Center)
        // A null body drops the text entirely; otherwise it is capped at three lines and centered
        // within a width of t.dp(1000).
        if (body != null) CsText(body, size = t.fsM, color = Palette.muted, maxLines = 3, align = TextAlign.Center, modifier = Modifier.width(t.dp(1000)))
        // Because the column's spacing applies on both sides of this spacer, the gap above the
        // buttons becomes t.dp(16) + t.dp(6) + t.dp(16).
        Spacer(Modifier.height(t.dp(6)))
        // The buttons lambda emits into a Row, so its buttons sit side by side, t.gap apart.
        Row(horizontalArrangement = Arrangement.spacedBy(t.dp(t.gap)), verticalAlignment = Alignment.Top) { buttons() }
    }
}

/**
 * Bloqueo por falta de Wi-Fi: muestra el tamaño estimado de la descarga pendiente
 * y permite volver a comprobar la conexión.
 */
@Composable
private fun WifiGate(bytes: Long, ui: StoreUi) {
    // The context is read during composition because the onClick lambda below is not composable
    // and cannot read LocalContext itself.
    val ctx = LocalContext.current
    // The test tag covers the whole gate; with bytes of 0 or less the size-free text is shown,
    // while 5_000_000 would be passed through Fmt.mb into setup_wifi_body.
    Box(Modifier.testTag("wifi_gate")) {
        // Size is only shown when known
        val body = if (bytes > 0L) stringResource(R.string.setup_wifi_body, Fmt.mb(bytes))
        else stringResource(R.string.setup_wifi_body_unknown)
        // Palette.warn replaces the default muted tint on the icon.
        Centered(
            Icon.WifiOff,
            stringResource(R.string.setup_wifi_title),
            body,
            Palette.warn,
        ) {
            Btn(stringResource(R.string.setup_wifi_open), Icon.Wifi, BtnStyle.Primary, "btn_wifi_open",
                onClick = { ui.openWifiSettings(ctx) })
            Btn(stringResource(R.string.setup_wifi_recheck), Icon.Refresh, BtnStyle.Secondary, "btn_wifi_recheck",
                onClick = { ui.backend.recheckWifi() })
        }
    }
}

/*
 * Shows the screen before setup runs, built from the list of setup steps and the count already
 * done. A header gives the step count next to an always-shown Wi-Fi OK chip, a grid in the middle
 * shows one tile per step, and a bottom button calls the backend's setup start. Only the button
 * label changes with progress.
 */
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
                Ic(Icon.Wifi, 26, Palette.ok)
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
            items(steps.size, key = { steps[it].item.app.packageName }) { ReadyPanelBundleItem(steps)(this, it) }
        }
        // With 3 of 8 steps done, the resume label is built from 3 and 8. With none done, the
        // plain go label is used. The click calls start() in both cases.
        BigButton(
            if (done > 0) stringResource(R.string.setup_resume, done, steps.size)
            else stringResource(R.string.setup_go),
            Icon.Rocket, "btn_setup",
        ) { ui.backend.setup.start() }
    }
}

/*
 * Draws one setup-bundle step as a fixed-height card row, reading the app record and the step
 * status from a SetupStepState. All spacing and sizes go through tokens.dp and the token font
 * sizes. A circled step number, the app icon, and a name with version and size come first, and a
 * trailing installed badge appears only for finished steps.
 */
/** Card for one numbered step of the setup bundle: the app, its version and size, and whether it is installed. */
@Composable
internal fun BundleCard(number: Int, state: SetupStepState) {
    val tokens = LocalTokens.current
    // The row's test tag is built from the package name, so a package of com.example.app gives
    // bundle_com.example.app; two steps for one package would share a tag.
    val app = state.item.app
    Row(
        modifier = Modifier.testTag("bundle_${app.packageName}").fillMaxWidth().height(tokens.dp(84)).card()
            .padding(horizontal = tokens.dp(20)),
        horizontalArrangement = Arrangement.spacedBy(tokens.dp(16)), verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(tokens.dp(40)).clip(CircleShape).background(Palette.s3),
            contentAlignment = Alignment.Center,
        ) {
            // The number is shown exactly as the caller passes it, with no offset added here.
            CsText("$number", size = 22, weight = FontWeight.Bold)
        }
        AppIcon(app.name, app.packageName, app.iconUrl, size = 60)
        // The 1f weight lets this column take all the width left over, which pushes the badge to
        // the row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(tokens.dp(2))) {
            // A single line keeps a long name from growing past the row's fixed 84-unit height.
            CsText(app.name, size = tokens.fsM, weight = FontWeight.SemiBold, maxLines = 1)
            Meta("v${app.versionName} · ${Fmt.mb(app.totalSize)}")
        }
        // Every status other than DONE leaves the trailing slot empty.
        if (state.status == StepStatus.DONE) {
            Row(horizontalArrangement = Arrangement.spacedBy(tokens.dp(6)), verticalAlignment = Alignment.CenterVertically) {
                Ic(Icon.Check, 26, Palette.ok)
                CsText(stringResource(R.string.setup_item_installed), size = tokens.fsS + 2,
                    weight = FontWeight.SemiBold, color = Palette.ok, maxLines = 1)
            }
        }
    }
}

/*
 * Draws a full-width rounded button for the setup screen, with every dimension taken from the
 * theme tokens of the current composition.
 */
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

/*
 * Shows the setup flow while it runs: a card with progress, or with the first failed step's error,
 * next to a scrolling timeline of the steps. RunningPanel works out the failed and active steps
 * and the progress fraction from the step list and the done count. The card's buttons call
 * ui.backend.setup: start() to retry, cancel() to cancel. Each timeline row is drawn by
 * RunningPanelItemContent and keyed by package name.
 */
// Panel that lists the setup steps while they run, with the current step,
// any error, and the retry or cancel action.
@Composable
private fun RunningPanel(steps: List<SetupStepState>, done: Int, jobs: JobsState, ui: StoreUi) {
    val t = LocalTokens.current
    // A failed step wins over an active one, so the card shows the error view as soon as any step
    // fails, and only the first failure is shown.
    val failed = steps.firstOrNull { it.status == StepStatus.FAILED }
    val active = steps.firstOrNull { it.status == StepStatus.ACTIVE }
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(t.dp(32)), verticalAlignment = Alignment.CenterVertically) {
        // left card
        Column(
            Modifier.width(t.dp(560)).card().padding(t.dp(t.pad)),
            verticalArrangement = Arrangement.spacedBy(t.dp(t.gap)),
            horizontalAlignment = Alignment.Start,
        ) {
            if (failed == null) {
                // The step number is capped at the total. With done at 3 and 3 steps, the label shows
                // 3 rather than 4 once every step is done.
                CsText(stringResource(R.string.setup_running, (done + 1).coerceAtMost(steps.size), steps.size), t.fsXl - 4, FontWeight.Bold)
                active?.let { Meta(it.item.app.name) }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(t.dp(12)), verticalAlignment = Alignment.CenterVertically) {
                    Ic(Icon.TriangleAlert, 40, Palette.err)
                    CsText(failed.item.app.name, t.fsL, FontWeight.Bold, maxLines = 1)
                }
                val context = LocalContext.current
                CsText(context.text(failed.error!!.toUiText()), t.fsM - 2, color = Palette.fg, maxLines = 4, modifier = Modifier.testTag("setup_error"))
            }
            // Progress is done over the step count, e.g. done=2 of 5 steps gives 0.4. The count is
            // forced to at least 1 so an empty list gives 0 instead of 0/0.
            val p = done / steps.size.toFloat().coerceAtLeast(1f)
            Bar(p, 12, if (failed != null) Palette.err else Palette.accent)
            if (failed != null) {
                // Keying remember on ui keeps the same lambda across recompositions, and a retry
                // runs the whole setup again through start().
                BigRetry(remember(ui) { { ui.backend.setup.start() } })
            } else {
                Btn(stringResource(R.string.setup_cancel), icon = null, style = BtnStyle.Ghost, tag = "btn_setup_cancel",
                    onClick = remember(ui) { { ui.backend.setup.cancel() } })
            }
        }
        // timeline
        val scrollIndex = steps.indexOfFirst { it.status == StepStatus.ACTIVE || it.status == StepStatus.FAILED }.coerceAtLeast(0)
        // The list content is rebuilt only when the steps or jobs state change. Keying items by
        // package name keeps each row's identity while statuses move.
        val listContent: LazyListScope.() -> Unit = remember(steps, jobs) {
            { items(steps.size, RunningPanelKeyFn({ _, s -> (s as SetupStepState).item.app.packageName }, steps) as (Int) -> Any,
                contentType = RunningPanelItemTypeFn(steps)) { RunningPanelItemContent(steps, jobs)(this, it) } }
        }
        // The timeline scrolls to the first active or failed step, or to the top when there is
        // none.
        Timeline(scrollIndex, Modifier.weight(1f).fillMaxHeight(), listContent)
    }
}

/*
 * Two private setup-screen composables: Timeline shows caller-supplied entries in a spaced
 * LazyColumn that scrolls whenever focus changes, and BigRetry draws a full-width primary retry
 * button.
 */
@Composable
private fun Timeline(focus: Int, modifier: Modifier, content: LazyListScope.() -> Unit) {
  val t = LocalTokens.current
  // Remembered so the effect below scrolls this same list; focus 5 targets index 3, while focus 0
  // or 1 clamps to 0.
  val listState = rememberLazyListState()
  // Scroll so the focused entry shows with up to two entries above it.
  LaunchedEffect(focus) { listState.animateScrollToItem((focus - 2).coerceAtLeast(0)) }
  // Spacing is ten token units, converted through the theme tokens.
  LazyColumn(modifier.testTag("timeline"), listState, verticalArrangement = Arrangement.spacedBy(t.dp(10)), content = content)
}

@Composable
private fun BigRetry(onClick: () -> Unit) {
  // The tag lets UI tests find this button.
  Btn(stringResource(R.string.setup_retry), Icon.Refresh, BtnStyle.Primary, "btn_setup_retry", Modifier.fillMaxWidth(), onClick = onClick)
}

/*
 * Draws one row of a setup timeline for an app being installed. The row has a circular numbered
 * marker whose colors and icon follow the step status, then a card with the app icon, the app
 * name, a one-line status text and, when it applies, a progress widget. The status text is chosen
 * by status. String resources passed in lines take precedence over the generic texts, and jobState
 * or progress add percentages. jobState is only read for the active row, and progress only for
 * pending rows.
 *
 * index is zero-based, because the marker shows index + 1: index 0 renders "1". lines defaults to
 * an empty TimelineLines, so in that case the generic texts are used.
 */
@Composable
internal fun TimelineRow(
    index: Int,
    state: SetupStepState,
    jobState: JobState?,
    progress: DownloadProgress?,
    lines: TimelineLines = TimelineLines(),
) {
    val t = LocalTokens.current
    val pkg = state.item.app.packageName
    Row(
        modifier = Modifier.testTag("timeline_$pkg"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(t.dp(16)),
    ) {
        // Solid ok or err backgrounds with white marks are used for finished states. ACTIVE gets a
        // pale blend of accent over s1 with accent-colored content, and PENDING a neutral s3 tile.
        val (tileBg, tileFg) = when (state.status) {
            StepStatus.DONE -> Palette.ok to Color.White
            StepStatus.ACTIVE -> Palette.mix(Palette.accent, 0.16f, Palette.s1) to Palette.accent
            StepStatus.FAILED -> Palette.err to Color.White
            StepStatus.PENDING -> Palette.s3 to Palette.fg
        }
        // clip comes before background so the fill stays circular. The 3dp accent ring is only
        // added for ACTIVE, and other states get an empty Modifier.
        Box(
            Modifier
                .size(t.dp(40))
                .clip(CircleShape)
                .background(tileBg)
                .then(
                    if (state.status == StepStatus.ACTIVE)
                        Modifier.border(BorderStroke(t.dp(3), Palette.accent), CircleShape)
                    else Modifier
                ),
            contentAlignment = Alignment.Center,
        ) {
            // An icon replaces the number only once the step has ended (DONE or FAILED), so ACTIVE
            // and PENDING keep showing their position.
            when (state.status) {
                StepStatus.DONE -> Ic(Icon.Check, size = 24, color = tileFg)
                StepStatus.FAILED -> Ic(Icon.X, size = 24, color = tileFg)
                else -> CsText(
                    "${index + 1}",
                    22,
                    FontWeight.Bold,
                    tileFg
                )
            }
        }
        // weight(1f) makes the card take the width left after the 40dp marker and the spacing, and
        // its fixed 76dp height keeps every row the same size.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(t.dp(76))
                .card()
                .padding(horizontal = t.dp(18)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(t.dp(16)),
        ) {
            AppIcon(
                name = state.item.app.name,
                packageName = state.item.app.packageName,
                iconUrl = state.item.app.iconUrl,
                size = 52,
            )
            // This weighted column absorbs width changes, so the fixed-width progress box on the
            // right is never squeezed. The name is cut to one line.
            Column(Modifier.weight(1f)) {
                CsText(
                    state.item.app.name,
                    t.fsM,
                    FontWeight.SemiBold,
                    maxLines = 1
                )
                // Los textos propios de la fila (lines) tienen prioridad sobre los genéricos.
                val meta = when (state.status) {
                    StepStatus.DONE ->
                        stringResource(R.string.setup_item_done)

                    // The text falls back in three steps: lines.active, then the job step label,
                    // then the generic waiting text. The download percentage is truncated, and a
                    // missing fraction counts as 0. For example, a fraction of 0.457 gives 45 and
                    // null gives 0.
                    StepStatus.ACTIVE ->
                        lines.active?.let { stringResource(it) }
                            ?: if (jobState != null) {
                                val stepLabel =
                                    stringResource(jobState.step.labelRes)
                                val pct = if (jobState.step == Step.DOWNLOAD) {
                                    " · " + stringResource(
                                        R.string.job_percent,
                                        (((jobState.progress?.fraction
                                            ?: 0f) * 100).toInt())
                                    )
                                } else ""
                                "$stepLabel$pct"
                            } else stringResource(R.string.setup_item_waiting)

                    StepStatus.FAILED ->
                        lines.failed?.let { stringResource(it) }
                            ?: stringResource(R.string.step_error)

                    // Any fraction of 1 or more counts as downloaded. Below that the percentage is
                    // truncated, so 0.999 still shows 99.
                    StepStatus.PENDING -> when {
                        progress != null && progress.fraction >= 1f ->
                            stringResource(R.string.setup_item_downloaded)

                        progress != null ->
                            stringResource(
                                R.string.setup_item_downloading,
                                (progress.fraction * 100).toInt()
                            )

                        else -> stringResource(R.string.setup_item_waiting)
                    }
                }
                // Only FAILED rows color the status text with err, and every other state uses
                // muted.
                Meta(
                    meta,
                    color = if (state.status == StepStatus.FAILED) Palette.err else Palette.muted
                )
            }
            // Progreso por etapa SOLO del paso en curso de ESTE item.
            if (state.status == StepStatus.ACTIVE && jobState != null) {
                Box(Modifier.width(t.dp(340)), contentAlignment = Alignment.TopStart) {
                    StagedProgress(jobState, Modifier.fillMaxWidth())
                }
            } else if (state.status == StepStatus.PENDING && progress != null && progress.fraction < 1f) {
                Box(Modifier.width(t.dp(200)), contentAlignment = Alignment.TopStart) {
                    Bar(progress.fraction, 8)
                }
            }
        }
    }
}

/*
 * Renders the optimize step of setup from a SetupState: a fixed-width card with a title, a status
 * line, a progress bar and one action button, beside a scrolling timeline with one line per
 * optimize row. OptimizePanel picks the running or the failed layout from the setup phase.
 * Each row is drawn by TimelineRow, with the string ids in TimelineLines for its active and failed
 * text. The two buttons call into ui.backend.setup.
 */
@Composable private fun OptimizePanel(s: SetupState, ui: StoreUi) {
    val t = LocalTokens.current
    val rows = s.opt
    // The layout choice rests on the phase alone, not on whether any row has status FAILED.
    val failed = s.phase == SetupPhase.OPT_FAILED
    val active = rows.firstOrNull { it.status == OptStatus.ACTIVE }
    // Only the active and failed ids are given here; done and pending rows keep TimelineRow's
    // generic texts.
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
                    rows.size), size = t.fsM - 2, color = Palette.muted, maxLines = 4)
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
            Bar(frac, 12, if (failed) Palette.warn else Palette.accent)
            // remember(ui) keeps one lambda instance across recompositions while ui is the same
            // object; retry calls start(), skip calls pauseOptimize().
            if (failed) Btn(stringResource(R.string.setup_opt_retry), Icon.Refresh, BtnStyle.Primary,
                "btn_opt_retry", Modifier.fillMaxWidth(), onClick = remember(ui) { { ui.backend.setup.start() } })
            else Btn(stringResource(R.string.setup_opt_skip), icon = null, style = BtnStyle.Ghost, tag = "btn_opt_skip",
                onClick = remember(ui) { { ui.backend.setup.pauseOptimize() } })
        }
        // Focus the first row that is running or has failed.
        Timeline(rows.indexOfFirst { it.status == OptStatus.ACTIVE || it.status == OptStatus.FAILED }.coerceAtLeast(0),
            Modifier.weight(1f).fillMaxHeight()) {
            // Items are keyed by package name, so two rows sharing a package would give duplicate
            // keys, which the lazy list rejects.
            items(rows.size, OptimizePanelKeyFn({ _, r -> (r as OptRow).item.app.packageName }, rows) as (Int) -> Any,
                contentType = OptimizePanelItemTypeFn(rows)) { OptimizePanelItemContent(rows, lines)(this, it) }
        }
    }
}

/*
 * Shows the setup-finished view as a row of two columns: a summary card with a check badge, a
 * title and a body line that includes `count`, and beside it a card of three numbered next-step
 * hints above two buttons. Both buttons act only through `ui`: one calls `ui.open` with the
 * current context and "telletix.home", the other sets the screen back to `Screen.APPS`. Every
 * spacing and size value goes through `tokens.dp`.
 */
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
                Btn(stringResource(R.string.setup_back), Icon.ChevronLeft, BtnStyle.Secondary, tag = "btn_setup_back", modifier = Modifier.weight(1f)) { ui.screen = Screen.APPS }
            }
        }
    }
}

/*
 * Reads the current values out of Compose State holders for setup state and booleans.
 */
private fun setupStateValue(state: State<SetupState>): SetupState = state.value

private fun booleanStateValue(state: State<Boolean>): Boolean = state.value

/*
 * Holds two optional integers, active and failed, both null by default.
 */
data class TimelineLines(val active: Int? = null, val failed: Int? = null)
