/*
 * Draws one row of a setup timeline for an app being installed. The row has a circular numbered
 * marker whose colors and icon follow the step status, then a card with the app icon, the app
 * name, a one-line status text and, when it applies, a progress widget. The status text is chosen
 * by status. String resources passed in lines take precedence over the generic texts, and jobState
 * or progress add percentages. jobState is only read for the active row, and progress only for
 * pending rows.
 */
package telletix.store.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import telletix.store.R
import telletix.store.install.DownloadProgress
import telletix.store.install.JobState
import telletix.store.install.Step
import telletix.store.install.labelRes
import telletix.store.setup.SetupStepState
import telletix.store.setup.StepStatus
import telletix.store.ui.components.AppIcon
import telletix.store.ui.components.CsText
import telletix.store.ui.components.Ic
import telletix.store.ui.components.Icon
import telletix.store.ui.components.Meta
import telletix.store.ui.components.card
import telletix.store.ui.theme.LocalTokens
import telletix.store.ui.theme.Palette

/**
 * index is zero-based, because the marker shows index + 1: index 0 renders "1". lines defaults to
 * an empty TimelineLines, so in that case the generic texts are used.
 */
@Composable
private fun TimelineRow(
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
                            } else null
                            ?: stringResource(R.string.setup_item_waiting)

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
