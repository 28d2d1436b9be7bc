/*
 * Renders the page for one catalog app: a top bar, an info band, a progress card that follows that
 * package's install job, and a permissions card. DetailScreen looks up the job once and passes it
 * down, so TopBar and ProgressCard read the same JobState and map its step through segmentOf onto
 * the five SEGMENTS labels. Sentinel segment numbers (-2 for nothing to show, -1 queued, 5 done)
 * decide what the counter, headline and segment row display. User actions leave through StoreUi:
 * back clears the selection, while install, update, cancel, open, clear data and uninstall call
 * into ui or ui.backend.
 */
package telletix.store.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import telletix.store.catalog.Grant
import telletix.store.catalog.labelRes
import telletix.store.install.JobKind
import telletix.store.install.JobState
import telletix.store.install.JobsState
import telletix.store.install.Step
import telletix.store.install.labelRes
import telletix.store.ui.components.AppIcon
import telletix.store.ui.components.BtnStyle
import telletix.store.ui.components.Btn
import telletix.store.ui.components.CsText
import telletix.store.ui.components.Ic
import telletix.store.ui.components.Icon
import telletix.store.ui.components.Meta
import telletix.store.ui.components.card
import telletix.store.ui.theme.LocalTokens
import telletix.store.ui.theme.Palette

/** Big-step labels, in the order the work runs in. */
private val SEGMENTS = listOf(
    R.string.seg_download,
    R.string.seg_sha,
    R.string.seg_signer,
    R.string.seg_install,
    R.string.seg_grant,
)

/** The segment a step lights up; -1 while queued, 5 when done, -2 outside the sequence. */
fun segmentOf(step: Step): Int = when (step) {
    // QUEUED gets -1 rather than 0, so every segment index compares as not yet reached (i > -1).
    // The top-bar counter, which needs 0..4, stays hidden until the download starts.
    Step.QUEUED -> -1
    Step.DOWNLOAD -> 0
    Step.VERIFY_SHA -> 1
    Step.VERIFY_SIGNER -> 2
    Step.INSTALL -> 3
    Step.GRANT -> 4
    // DONE maps one past the last index, so i < seg would hold for all five segments. ProgressCard
    // still checks done explicitly before making that comparison.
    Step.DONE -> 5
    // -2 is also the fallback callers use when there is no job. An uninstall job, or an error with
    // no known failed step, therefore shows no counter and no segment row.
    Step.UNINSTALL, Step.ERROR -> -2
}

/**
 * As an expression this when must cover every Grant, so adding a grant requires an icon here.
 * reasonRes below follows the same rule for the explanation text.
 */
private fun icon(grant: Grant): Icon = when (grant) {
    Grant.OVERLAY -> Icon.Layers
    Grant.MICROPHONE -> Icon.Mic
    Grant.LOCATION -> Icon.MapPin
    Grant.BACKGROUND -> Icon.Clock
    Grant.STORAGE -> Icon.HardDrive
    Grant.PIP -> Icon.SquareStack
}

private fun reasonRes(grant: Grant): Int = when (grant) {
    Grant.OVERLAY -> R.string.reason_overlay
    Grant.MICROPHONE -> R.string.reason_microphone
    Grant.LOCATION -> R.string.reason_location
    Grant.BACKGROUND -> R.string.reason_background
    Grant.STORAGE -> R.string.reason_storage
    Grant.PIP -> R.string.reason_pip
}

/** Sensitive grants go to the left column of the permissions card. */
private fun sensitive(grant: Grant) =
    grant == Grant.OVERLAY || grant == Grant.MICROPHONE || grant == Grant.LOCATION

/**
 * Builds one app's page. The job is looked up once here and handed to both TopBar and
 * ProgressCard, so both derive their state from the same object.
 */
@Composable
fun DetailScreen(item: AppItem, jobs: JobsState, ui: StoreUi) {
    val t = LocalTokens.current
    val app = item.app
    // Prefers the package's current job. Failing that, it takes the last matching entry in
    // jobs.finished, so the page keeps showing the outcome after a job ends. It is null only when
    // neither exists.
    val job = jobs.jobFor(app.packageName)
        ?: jobs.finished.lastOrNull { it.packageName == app.packageName }

    Column(
        Modifier
            .fillMaxSize()
            .background(Palette.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The top bar sits outside the scrolling column, so it stays in place while the body
        // scrolls.
        TopBar(item, job, ui)
        // weight(1f) gives the scrolling body whatever height the top bar leaves. verticalScroll
        // then lets the info band and both cards grow past it.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            InfoBand(item)
            // This is a one-unit divider between bands. The same line repeats between the progress
            // and permissions cards.
            Box(Modifier.fillMaxWidth().height(t.dp(1)).background(Palette.line))
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = t.dp(t.pad), vertical = t.dp(t.pad * 0.9f)),
                contentAlignment = Alignment.TopStart,
            ) {
                ProgressCard(item, job, ui)
            }
            Box(Modifier.fillMaxWidth().height(t.dp(1)).background(Palette.line))
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = t.dp(t.pad), vertical = t.dp(t.pad * 0.9f)),
                contentAlignment = Alignment.TopStart,
            ) {
                // Only the grant list is passed, so the permissions card does not depend on job
                // state and looks the same during an install.
                PermissionsCard(app.grants)
            }
        }
    }
}

// --- Top bar -----------------------------------------------------------------

/** Header: a back button, the app's name and version, and the step counter.
 *  The step counter sits right and is not tappable. */
@Composable
private fun TopBar(item: AppItem, job: JobState?, ui: StoreUi) {
    val t = LocalTokens.current
    // With no job the segment is -2, which falls outside 0..4 and hides the counter. For example,
    // a job at VERIFY_SHA gives 1, which is passed to the counter string as 2.
    val seg = job?.let { segmentOf(it.step) } ?: -2
    Box(
        Modifier
            .fillMaxWidth()
            .height(t.dp(t.tap + 24))
            .background(Palette.bg),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            Modifier.fillMaxSize().padding(horizontal = t.dp(t.pad)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Sirve para volver atrás
            Row(
                Modifier
                    .align(Alignment.CenterStart)
                    .testTag("detail_back")
                    .height(t.dp(t.tap))
                    .clip(RoundedCornerShape(t.dp(t.radius)))
                    .background(Palette.s3)
                    .clickable { ui.selected = null }
                    .padding(start = t.dp(12), end = t.dp(24)),
                horizontalArrangement = Arrangement.spacedBy(t.dp(10)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping anywhere on the row, icon or label, sets selected to null. The label is
                // the store's own app_name string, not the viewed app's name.
                Ic(Icon.ChevronLeft, 40, Palette.fg)
                CsText(stringResource(R.string.app_name), 26, FontWeight.SemiBold, maxLines = 1)
            }
            // The title is aligned to the bar's center regardless of how wide the back button and
            // counter are. Name and version are joined with a single space.
            CsText(
                item.app.name + " " + item.app.versionName,
                t.fsL,
                FontWeight.Bold,
                maxLines = 1,
                modifier = Modifier.align(Alignment.Center)
            )
            // The step counter shows only while a step of the five-segment row runs.
            if (seg in 0..4) {
                Meta(
                    stringResource(R.string.step_counter, seg + 1),
                    Modifier.align(Alignment.CenterEnd).testTag("step_counter")
                )
            }

        }
        // This bottom hairline is aligned in the outer Box, outside the horizontal padding, so it
        // spans the full width.
        Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(t.dp(1)).background(Palette.line2))
    }
}


// --- Info band ---------------------------------------------------------------

@Composable
private fun InfoBand(item: AppItem) {
    val t = LocalTokens.current
    val app = item.app
    // The facts row has no weight, so Compose measures it first at its natural width. The identity
    // block (1.1) and the description (1) then split the remaining width in that ratio.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Palette.s1)
            .padding(horizontal = t.dp(t.pad), vertical = t.dp(t.pad * 0.9f)),
        horizontalArrangement = Arrangement.spacedBy(t.dp(48)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier.weight(1.1f),
            horizontalArrangement = Arrangement.spacedBy(t.dp(t.gap)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppIcon(app.name, app.packageName, app.iconUrl)
            // weight(1f) confines the name and package to the space left beside the icon.
            Column(Modifier.weight(1f)) {
                CsText(app.name, t.fsXl, FontWeight.Bold, maxLines = 1, letterSpacing = -0.44f)
                Meta(app.packageName, mono = true)
            }
        }
        // The description is the one text here allowed to wrap, up to three lines.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            app.description?.let { CsText(it, 26, maxLines = 3) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(t.dp(48)), verticalAlignment = Alignment.Top) {
            Fact(
                stringResource(R.string.fact_version),
                stringResource(R.string.fact_version_code, app.versionName, app.versionCode),
            )
            // Shows the installed version string, or the "new" status label when nothing is
            // installed on the car.
            Fact(
                stringResource(R.string.fact_on_car),
                item.installed?.versionName ?: stringResource(R.string.status_new),
            )
            // Total size and file count both come from the catalog entry, not from any running
            // download.
            Fact(
                stringResource(R.string.fact_size),
                stringResource(R.string.fact_size_files, Fmt.mb(app.totalSize), app.files.size),
            )
        }
    }
}

/**
 * A label-over-value pair. All three facts in the info band use it, so they share spacing and type
 * size.
 */
@Composable
private fun Fact(label: String, value: String) {
    val t = LocalTokens.current
    Column(verticalArrangement = Arrangement.spacedBy(t.dp(6))) {
        Meta(label)
        CsText(value, 26, FontWeight.SemiBold, maxLines = 1)
    }
}

/** A card's heading: a caption in caps. */
@Composable
private fun CardTitle(title: String, sub: String? = null) {
    // The optional sub is joined with one space, and the whole caption is then uppercased. For
    // example, a title plus the count "3" becomes one caption line.
    val label = buildString {
        append(title)
        if (sub != null) append(" ").append(sub)
    }
    // Caption size, weight, colour and letter spacing are fixed here, so every card heading
    // matches.
    CsText(
        label.uppercase(),
        22,
        FontWeight.SemiBold,
        color = Palette.muted,
        maxLines = 1,
        letterSpacing = 0.88f,
    )
}

// --- Progress card -----------------------------------------------------------

@Composable
private fun ProgressCard(item: AppItem, job: JobState?, ui: StoreUi) {
    val t = LocalTokens.current
    val ctx = LocalContext.current
    val app = item.app
    // Progress may be null even when a job exists. Every use below either falls back (fraction to
    // 0) or checks for null before reading file details.
    val p = job?.progress
    val seg = job?.let { segmentOf(it.step) } ?: -2
    // The segment an ERROR stopped in; ERROR itself sits outside the sequence.
    val failedAt = if (job?.step == Step.ERROR) job?.failedStep?.let(::segmentOf) ?: -2 else -2
    val done = job?.step == Step.DONE
    // canCancel holds for any job not yet finished, including a queued one. A finished job from
    // the history fails it, so the install, update or open buttons come back.
    val canCancel = job != null && !job.finished

    // Headline priority: with no job, the item's readiness; then the download percentage; then the
    // error; then the running segment's name; lastly the step's own label, which covers QUEUED,
    // DONE and UNINSTALL.
    val headline =
        if (job == null) when (item.state) {
            AppState.NOT_INSTALLED -> stringResource(R.string.ready_install, app.versionName)
            // If there is no installed record, the old version falls back to an empty string.
            AppState.UPDATE_AVAILABLE -> stringResource(
                R.string.ready_update,
                item.installed?.versionName ?: "", app.versionName
            )
            AppState.INSTALLED -> stringResource(R.string.ready_installed, app.versionName)
        }
        else if (job.step == Step.DOWNLOAD)
            // toInt truncates, so a fraction of 0.999 gives 99 percent. Missing progress gives 0.
            stringResource(
                R.string.headline_percent,
                stringResource(SEGMENTS[0]),
                ((p?.fraction ?: 0f) * 100).toInt(),
            )
            // An error names the step it failed in, when that step is on the segment row.
        else if (job.step == Step.ERROR) {
            // A failed step inside the row names its segment: VERIFY_SIGNER gives failedAt 2 and
            // the signer label. A missing failed step, or one outside the row, falls back to the
            // ERROR step's label.
            val stepLabel = if (failedAt in 0..4) SEGMENTS[failedAt] else Step.ERROR.labelRes
            stringResource(R.string.headline_error, stringResource(stepLabel))
        }
        // A big step after the download names itself in the headline.
        else if (seg in 1..4) stringResource(SEGMENTS[seg])
        else stringResource(job.step.labelRes)

    // The current file while downloading, else a summary or the file names.
    val fileLine =
        if (job?.step == Step.DOWNLOAD && p != null)
            // fileIndex is zero-based, hence +1: the second of three files is passed as 2 with a
            // count of 3.
            stringResource(
                R.string.file_line, p.fileIndex + 1, p.fileCount, p.fileName,
                Fmt.mbNumber(p.bytesDone), Fmt.mb(p.bytesTotal),
                Fmt.speed(p.bytesPerSecond),
            )
        else if (job == null || job.step == Step.ERROR || done)
            // With no job, after an error, or when done, a count-and-size summary is shown. Any
            // other running step lists every file name, joined with a middle dot.
            stringResource(R.string.files_line, app.files.size, Fmt.mb(app.totalSize))
        else app.files.joinToString(" · ") { it.name }

    Column(
        Modifier
            .fillMaxWidth()
            .card()
            .padding(t.dp(t.pad)),
        verticalArrangement = Arrangement.spacedBy(t.dp(t.gap * 0.8f)),
    ) {
        CardTitle(stringResource(R.string.band_progress))
        Row(
            horizontalArrangement = Arrangement.spacedBy(t.dp(t.gap)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CsText(
                headline,
                t.fsXl,
                FontWeight.Bold,
                maxLines = 1,
                modifier = Modifier.weight(1f).testTag("headline")
            )
            // With no unfinished job, the cancel slot becomes IdleActions. It receives a lambda
            // that opens the app through ui.open using this composition's context.
            if (canCancel)
            // Cancel stays enabled only up to the signer check.
                Btn(
                    stringResource(R.string.action_cancel),
                    Icon.X,
                    BtnStyle.Ghost,
                    "detail_cancel",
                    enabled = job?.step == Step.QUEUED || job?.step == Step.DOWNLOAD ||
                            job?.step == Step.VERIFY_SHA || job?.step == Step.VERIFY_SIGNER
                ) { ui.backend.cancel(app.packageName) }
            else IdleActions(item, ui) { ui.open(ctx, app.packageName) }
        }
        // Segment row: hidden when there is no step, failure or finish to show.
        if (seg != -2 || failedAt != -2 || done) {
            // Each of the five segments gets weight(1f), so they split the row equally whatever
            // the label lengths.
            Row(horizontalArrangement = Arrangement.spacedBy(t.dp(10))) {
                for ((i, label) in SEGMENTS.withIndex()) {
                    // Per-segment state: 100 done, 99 running, 102 failed, 119 not reached.
                    val code = when {
                        // done wins over everything, so all five segments show full and green. For
                        // a failure at segment 2 the codes are 100, 100, 102, 119, 119.
                        done -> 100
                        failedAt != -2 -> when {
                            // The failed segment is marked; the ones before it count as done.
                            i == failedAt -> 102
                            i < failedAt -> 100
                            else -> 119
                        }
                        // Running case: with seg 3 (INSTALL), segments 0 to 2 get 100, 3 gets 99
                        // and 4 gets 119. A queued job (seg -1) marks all five as 119.
                        i < seg -> 100
                        i == seg -> 99
                        else -> 119
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(t.dp(12))) {
                        val fill = when {
                            // The download segment in flight fills by its bytes.
                            code == 99 && i == 0 -> p?.fraction ?: 0f
                            // Any other step in flight sits half-filled.
                            code == 99 -> 0.5f
                            // Done and failed segments are both drawn full; only the colour, ok
                            // versus err, tells them apart.
                            code == 100 || code == 102 -> 1f
                            else -> 0f
                        }
                        // Running and not-reached segments share the accent colour. A segment not
                        // yet reached differs only by its zero fill.
                        Bar(fill, 28, when (code) {
                            100 -> Palette.ok
                            102 -> Palette.err
                            else -> Palette.accent
                        })
                        // Bold weight marks the active or failed segment, and the muted colour
                        // marks segments not yet reached.
                        CsText(
                            stringResource(label),
                            22,
                            if (code == 99 || code == 102) FontWeight.Bold else FontWeight.Normal,
                            when (code) {
                                102 -> Palette.err
                                119 -> Palette.muted
                                else -> Palette.fg
                            },
                            maxLines = 1,
                        )
                    }
                }
            }
        }
        // The file line always renders, even when the segment row is hidden.
        Meta(fileLine, Modifier.testTag("file_line"))
    }
}

/** What the right side of the headline offers when no job is running. */
@Composable
private fun IdleActions(item: AppItem, ui: StoreUi, open: () -> Unit) {
    val t = LocalTokens.current
    val app = item.app
    Row(horizontalArrangement = Arrangement.spacedBy(t.dp(t.gap))) {
        // The primary button follows the catalog state. INSTALL and UPDATE start a job of the
        // matching JobKind through ui.install, and INSTALLED runs the open lambda passed from
        // ProgressCard.
        when (item.state) {
            AppState.NOT_INSTALLED -> Btn(
                stringResource(R.string.action_install),
                Icon.Download,
                BtnStyle.Primary,
                "detail_primary",
                onClick = { ui.install(app, JobKind.INSTALL) },
            )
            AppState.UPDATE_AVAILABLE -> Btn(
                stringResource(R.string.action_update),
                Icon.Refresh,
                BtnStyle.Primary,
                "detail_primary",
                onClick = { ui.install(app, JobKind.UPDATE) },
            )
            AppState.INSTALLED -> Btn(
                stringResource(R.string.action_open), Icon.Play, BtnStyle.Primary,
                "detail_primary", onClick = open,
            )
        }
        // On the store's own page the actions that delete are not offered at all.
        if (item.installed != null && app.packageName != ui.backend.selfPackage) {
            // Clear data sits beside Uninstall.
            Btn(
                stringResource(R.string.action_clear_data),
                Icon.Refresh,
                BtnStyle.Ghost,
                "detail_clear_data",
                // Disabled while a clear is already pending.
                enabled = ui.clearing == null,
                onClick = { ui.askClearData(app) },
            )
            // Unlike clear data, uninstall has no enabled condition here, and its click passes
            // straight to ui.uninstall.
            Btn(
                stringResource(R.string.action_uninstall),
                Icon.Trash,
                BtnStyle.Ghost,
                "detail_uninstall",
                onClick = { ui.uninstall(app) },
            )
        }
    }
}

// --- Permissions card --------------------------------------------------------

@Composable
private fun PermissionsCard(grants: List<Grant>) {
    val t = LocalTokens.current
    // filter and filterNot keep the catalog order, and every grant lands in exactly one of the two
    // lists.
    val sens = grants.filter(::sensitive)
    val norm = grants.filterNot(::sensitive)
    Column(
        Modifier.fillMaxWidth().card().padding(t.dp(t.pad)),
        verticalArrangement = Arrangement.spacedBy(t.dp(t.gap * 0.8f)),
    ) {
        // The caption carries the total grant count across both columns, as a string.
        CardTitle(stringResource(R.string.band_permissions), grants.size.toString())
        // With no grants, a single message replaces both columns.
        if (grants.isEmpty())
            Meta(stringResource(R.string.perm_none))
        else Row(
            horizontalArrangement = Arrangement.spacedBy(t.dp(48)),
            verticalAlignment = Alignment.Top,
        ) {
            // Both groups get equal weight even when one is empty, so each column keeps half the
            // width.
            PermGroup(sensitive = true, sens, Modifier.weight(1f))
            PermGroup(sensitive = false, norm, Modifier.weight(1f))
        }
    }
}

@Composable
private fun PermGroup(sensitive: Boolean, grants: List<Grant>, modifier: Modifier) {
    val t = LocalTokens.current
    // The sensitive group heading uses the warning colour and the triangle icon; the normal group
    // uses the ok colour and a check.
    val color = if (sensitive) Palette.warn else Palette.ok
    Column(modifier) {
        // An empty group draws nothing, not even its heading, yet its Column still takes the
        // weight the caller gave it.
        if (grants.isNotEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(t.dp(10)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Ic(if (sensitive) Icon.TriangleAlert else Icon.Check, 24, color)
                CsText(
                    stringResource(if (sensitive) R.string.perm_sensitive else R.string.perm_normal),
                    22,
                    FontWeight.Bold,
                    color,
                )
            }
            // Each row is tagged perm_ plus the grant's key, so tests can find a grant by its key.
            grants.forEachIndexed { i, g ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = t.dp(10))
                        .testTag("perm_${g.key}"),
                    horizontalArrangement = Arrangement.spacedBy(t.dp(20)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Rounded icon tile.
                    Box(
                        Modifier
                            .size(t.dp(60))
                            .clip(RoundedCornerShape(t.dp(t.radius)))
                            .background(Palette.s2),
                        contentAlignment = Alignment.Center,
                    ) {
                        Ic(icon(g), 30, Palette.fg)
                    }
                    Column(Modifier.weight(1f)) {
                        // The title comes from the grant's labelRes extension, and the
                        // explanation from reasonRes in this file.
                        CsText(stringResource(g.labelRes), 26, FontWeight.SemiBold, maxLines = 1)
                        Meta(stringResource(reasonRes(g)))
                    }
                }
                // Dividers go only between rows. With three grants they follow indices 0 and 1,
                // never the last row.
                if (i < grants.lastIndex) Box(Modifier.fillMaxWidth().height(t.dp(1)).background(Palette.line))
            }
        }
    }
}
