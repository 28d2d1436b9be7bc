/*
 * Draws one catalog entry as a tappable card, plus a compact status view for an install job.
 * AppTile shows MiniProgress whenever a job state is passed in, and otherwise shows an action
 * button. Both the button's look and its click handler branch on the same AppState, so the label
 * always matches the action. Tapping the card itself selects the package through ui.setSelected,
 * while the button calls ui.install or ui.open. MiniProgress turns a JobState into a phase label
 * with a progress bar, or into a failure or success line.
 */
package telletix.store.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import telletix.store.R
import telletix.store.catalog.AppItem
import telletix.store.catalog.AppState
import telletix.store.install.DownloadProgress
import telletix.store.install.JobKind
import telletix.store.install.JobState
import telletix.store.install.Phase
import telletix.store.ui.components.AppIcon
import telletix.store.ui.components.CsText
import telletix.store.ui.components.Ic
import telletix.store.ui.components.Icon
import telletix.store.ui.components.Meta
import telletix.store.ui.components.card
import telletix.store.ui.theme.LocalTokens
import telletix.store.ui.theme.Palette

/**
 * The card has a fixed height. `state` is this package's current job, or null when there is none.
 */
@Composable
fun AppTile(item: AppItem, state: JobState?, progress: DownloadProgress, ui: StoreUi) {
    val t = LocalTokens.current
    val ctx = LocalContext.current
    val app = item.app
    Row(
        Modifier.testTag("tile_${app.packageName}").fillMaxWidth().height(t.dp(92)).card()
            .clickable { ui.setSelected(app.packageName) }.padding(horizontal = t.dp(16)),
        horizontalArrangement = Arrangement.spacedBy(t.dp(14)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppIcon(app.name, app.packageName, app.iconUrl, 64, state = item.state)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(t.dp(2))) {
            CsText(app.name, t.fsM, FontWeight.SemiBold, maxLines = 1)
            // Not-installed apps show their download size. Installed apps show the installed
            // versionName, or the catalog version when `installed` is null. Updatable apps show
            // the version they would move to.
            Meta(when (item.state) {
                AppState.NOT_INSTALLED -> Fmt.mb(app.totalSize)
                AppState.INSTALLED -> stringResource(R.string.strip_version, item.installed?.versionName ?: app.versionName)
                AppState.UPDATE_AVAILABLE -> stringResource(R.string.strip_to_version, app.versionName)
            })
        }
        // Any non-null state, including Succeeded and Failed, replaces the action button, so the
        // button comes back only once the caller passes null again.
        if (state != null) {
            MiniProgress(state, Modifier.width(t.dp(190)).testTag("job_${app.packageName}"))
        } else {
            // Update uses the accent fill, Open uses ok mixed with s1 at 0.14 behind ok-colored
            // content, and Install uses the neutral s3 fill.
            val spec = when (item.state) {
                AppState.UPDATE_AVAILABLE -> StripSpec(stringResource(R.string.action_update), Icon.Refresh, Palette.accent, Palette.onAccent, "")
                AppState.INSTALLED -> StripSpec(stringResource(R.string.action_open), Icon.Play, Palette.mix(Palette.ok, 0.14f, Palette.s1), Palette.ok, "")
                AppState.NOT_INSTALLED -> StripSpec(stringResource(R.string.action_install), Icon.Download, Palette.s3, Palette.fg, "")
            }
            Row(
                Modifier.testTag("action_${app.packageName}").height(t.dp(56)).clip(RoundedCornerShape(t.dp(t.radius)))
                    .background(spec.bg)
                    .clickable {
                        // This `when` must list the states in step with the spec above, or the
                        // button would do something other than its label says. Open uses the
                        // Context read from LocalContext during composition.
                        when (item.state) {
                            AppState.UPDATE_AVAILABLE -> ui.install(app, JobKind.UPDATE)
                            AppState.INSTALLED -> ui.open(ctx, app.packageName)
                            AppState.NOT_INSTALLED -> ui.install(app, JobKind.INSTALL)
                        }
                    }.padding(horizontal = t.dp(18)),
                horizontalArrangement = Arrangement.spacedBy(t.dp(8)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Ic(spec.icon, 26, spec.fg)
                // The label is two size units below the title's fsM so it fits on one line in the
                // button.
                CsText(spec.label, t.fsM - 2, FontWeight.Bold, spec.fg, maxLines = 1)
            }
        }
    }
}

/**
 * This `when` covers JobState.Active, Failed and Succeeded. Active always gets its phase label
 * above a full-width bar.
 */
@Composable
fun MiniProgress(state: JobState, modifier: Modifier = Modifier) {
    val t = LocalTokens.current
    when (state) {
        is JobState.Active -> Column(modifier, verticalArrangement = Arrangement.spacedBy(t.dp(6))) {
            CsText(stringResource(state.phase.labelRes), t.fsXs, color = Palette.fg2)
            // Only the download phase has a measurable fraction, which is read lazily through the
            // lambda.
            if (state.phase == Phase.DOWNLOADING) {
                LinearProgressIndicator(
                    progress = { state.fraction },
                    modifier = Modifier.fillMaxWidth(), color = Palette.accent, trackColor = Palette.s3,
                )
            } else {
                // Every other active phase shows an indeterminate bar, because it has no fraction
                // to report.
                LinearProgressIndicator(Modifier.fillMaxWidth(), color = Palette.accent, trackColor = Palette.s3)
            }
        }
        is JobState.Failed -> Meta(stringResource(R.string.error_failed, state.message), modifier, color = Palette.err)
        JobState.Succeeded -> Meta(stringResource(R.string.success_install), modifier, color = Palette.ok)
    }
}
