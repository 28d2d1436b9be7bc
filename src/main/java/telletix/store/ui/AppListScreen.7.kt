/*
 * Draws an install job's progress as a fixed-height block, with a title row above five stage bars,
 * and maps an app's catalog state to the strip button's action. The stage index from segmentOf
 * sets both the label and how much of each bar is filled.
 */
package telletix.store.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import telletix.store.R
import telletix.store.catalog.AppItem
import telletix.store.catalog.AppState
import telletix.store.catalog.CatalogApp
import telletix.store.install.JobKind
import telletix.store.install.JobState
import telletix.store.install.Step
import telletix.store.install.getLabelRes
import telletix.store.ui.components.CsText
import telletix.store.ui.components.Meta
import telletix.store.ui.theme.LocalTokens

@Composable
fun StagedProgress(job: JobState, modifier: Modifier = Modifier) {
    val s = LocalTokens.current
    val seg = segmentOf(job.step)
    // A job without progress data counts as zero, so the first bar shows only its minimum sliver.
    val frac = job.progress?.fraction ?: 0f
    val segNames = listOf(R.string.seg_download, R.string.seg_sha, R.string.seg_signer, R.string.seg_install, R.string.seg_grant)
    Column(modifier.height(s.dp(s.tap)), verticalArrangement = Arrangement.spacedBy(s.dp(10), Alignment.CenterVertically), horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(s.dp(10)), verticalAlignment = Alignment.CenterVertically) {
            // When segmentOf gives an index outside 0..4, the step's own label is shown and the
            // counter is hidden.
            val name = if (seg in 0..4) stringResource(segNames[seg]) else stringResource(job.step.getLabelRes())
            CsText(name, 24, FontWeight.Bold, maxLines = 1)
            if (job.step == Step.DOWNLOAD) Meta(stringResource(R.string.job_percent, (frac * 100).toInt()))
            // The counter is one-based, so stage index 2 shows as step 3.
            if (seg in 0..4) Meta(stringResource(R.string.step_counter, seg + 1))
        }
        // five equal cells, one per stage; the first stage fills with the download fraction
        Row(horizontalArrangement = Arrangement.spacedBy(s.dp(6)), verticalAlignment = Alignment.Top) {
            repeat(5) { i ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // Earlier stages are full and later ones empty; DONE fills every bar even when
                    // its index is out of range.
                    val segFrac = when {
                        seg > i || job.step == Step.DONE -> 1f
                        // The download bar never drops below 4%, so 0.01 shows as 0.04; later
                        // stages have no fraction and show half full.
                        seg == i -> if (i == 0) frac.coerceAtLeast(0.04f) else 0.5f
                        else -> 0f
                    }
                    Bar(segFrac, 12)
                }
            }
        }
    }
}

// Runs the strip button's action for the item's current state.
private fun runStripAction(item: AppItem, ui: StoreUi, context: Context, app: CatalogApp) {
    when (item.state) {
        // An update and a fresh install share ui.install and differ only in the JobKind passed.
        AppState.UPDATE_AVAILABLE -> ui.install(app, JobKind.UPDATE)
        AppState.INSTALLED -> ui.open(context, app.packageName)
        AppState.NOT_INSTALLED -> ui.install(app, JobKind.INSTALL)
    }
}
