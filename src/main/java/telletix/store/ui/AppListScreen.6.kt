/*
 * Draws two pieces of an app list row: a compact step-and-bar progress view and an action strip
 * for one catalog app. The strip first checks for a running job; if there is one, it shows staged
 * progress in the same slot and offers no action. Otherwise the app's state picks the strip's
 * label, icon, colors and subtitle, and the same state picks what a tap does. A tap runs an
 * install, open or update through the shared StoreUi only when StoreUi is not blocked; when it is
 * blocked, the tap opens the permissions dialog instead.
 */
package telletix.store.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import telletix.store.install.JobState
import telletix.store.install.Step
import telletix.store.install.getLabelRes
import telletix.store.ui.components.CsText
import telletix.store.ui.components.Ic
import telletix.store.ui.components.Icon
import telletix.store.ui.components.Meta
import telletix.store.ui.theme.Palette
import telletix.store.ui.theme.localTokens

// Compact progress: step label (plus percent while downloading) above a 5-stage bar.
@Composable
fun MiniProgress(job: JobState, modifier: Modifier = Modifier) {
  val t = localTokens.current
  val stage = segmentOf(job.step)
  // A job with no progress yet counts as zero, so the bar still draws the minimum sliver set
  // below.
  val frac = job.progress?.fraction ?: 0f
  val label = stringResource(job.step.getLabelRes())

  Column(modifier, verticalArrangement = Arrangement.spacedBy(t.dp(6)), horizontalAlignment = Alignment.Start) {
    Row(horizontalArrangement = Arrangement.spacedBy(t.dp(8)), verticalAlignment = Alignment.CenterVertically) {
      CsText(
        text = label,
        size = t.fsS,
        weight = FontWeight.Bold,
        maxLines = 1,
        modifier = Modifier.weight(1f, fill = false),
      )
      if (job.step == Step.DOWNLOAD) {
        // The percent is truncated, not rounded, so a fraction of 0.999 shows 99.
        Meta(stringResource(R.string.job_percent, (frac * 100).toInt()))
      }
    }
    // Stages outside 0..4 show a full bar; the download stage fills by its own fraction.
    val finalFrac = when {
      stage >= 5 -> 1f
      stage < 0 -> 1f
      // The 0.04 floor keeps the bar visible before bytes arrive: fraction 0 gives 0.04/5 = 0.008,
      // fraction 0.5 gives 0.1. Later stages sit mid-segment, so stage 2 gives 2.5/5 = 0.5.
      stage == 0 -> (stage + frac.coerceAtLeast(0.04f)) / 5f
      else -> (stage + 0.5f) / 5f
    }
    Bar(finalFrac, 8)
  }
}

/* ── App strip: installed green tint / update accent / install neutral ── */
@Composable
private fun Strip(item: AppItem, state: JobState?, ui: StoreUi, modifier: Modifier) {
  val t = localTokens.current
  val ctx = LocalContext.current
  val app = item.app
  if (state != null) {
    // In-flight: staged determinate progress inside the strip slot.
    StagedProgress(state, modifier.testTag("job_${app.packageName}"))
    // Returning here means no action button exists while a job runs, so a second install or update
    // cannot be started from this row.
    return
  }
  val spec = when (item.state) {
    AppState.UPDATE_AVAILABLE -> StripSpec(stringResource(R.string.action_update), Icon.Refresh, Palette.accent,
      Palette.onAccent, stringResource(R.string.strip_to_version, app.versionName))
    AppState.INSTALLED -> StripSpec(stringResource(R.string.action_open), Icon.Play,
      /* solid green mix over s1 */ Palette.mix(Palette.ok, 0.14f, Palette.s1), Palette.ok,
      stringResource(R.string.strip_version, item.installed?.versionName ?: app.versionName))
    AppState.NOT_INSTALLED -> StripSpec(stringResource(R.string.action_install), Icon.Download, Palette.s3,
      Palette.fg, Fmt.mb(app.totalSize))
  }
  // The destructuring depends on StripSpec's component order: title, icon, background, foreground,
  // subtitle.
  val (title, icon, bg, fg, sub) = spec
  val shape = RoundedCornerShape(t.dp(t.radius))
  val click = remember(item, ui, ctx, app) {
    { 
        // The blocked check runs before any branch, so no install, open or update starts until
        // blocked clears.
        if (ui.blocked) { ui.showPermsDialog = true }
        else when (item.state) {
            AppState.NOT_INSTALLED -> ui.install(app)
            AppState.INSTALLED -> ui.openInstalled(app)
            AppState.UPDATE_AVAILABLE -> ui.bump(app)
        } }
  }
  Row(
    modifier.testTag("action_${app.packageName}").height(t.dp(t.tap)).clip(shape).background(bg)
      .clickable(onClick = click).padding(horizontal = t.dp(30)),
    horizontalArrangement = Arrangement.spacedBy(t.dp(16)),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Ic(icon, 34, fg)
    // Using fill = false lets a long title shrink and ellipsize, so the subtitle keeps its room.
    CsText(title, 30, FontWeight.Bold, fg, maxLines = 1, modifier = Modifier.weight(1f, fill = false))
    CsText(sub, 26, FontWeight.Medium, fg, maxLines = 1)
  }
}
