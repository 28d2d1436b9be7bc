/*
 * Lays out the store's main screen: a rail on the left and, beside it, an optional error banner
 * above either a hero card next to a scrolling grid of apps or an empty state. All content is read
 * from CatalogState and JobsState on each recomposition. The hero is removed from the grid list,
 * so no app appears in both.
 */
package telletix.store.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import telletix.store.R
import telletix.store.catalog.AppItem
import telletix.store.catalog.AppState
import telletix.store.catalog.CatalogApp
import telletix.store.catalog.CatalogError
import telletix.store.catalog.CatalogState
import telletix.store.install.DownloadProgress
import telletix.store.install.JobKind
import telletix.store.install.JobState
import telletix.store.install.JobsState
import telletix.store.install.Step
import telletix.store.install.labelRes
import telletix.store.ui.components.AppIcon
import telletix.store.ui.components.Btn
import telletix.store.ui.components.BtnStyle
import telletix.store.ui.components.ChipKind
import telletix.store.ui.components.CsText
import telletix.store.ui.components.Ic
import telletix.store.ui.components.Icon
import telletix.store.ui.components.Meta
import telletix.store.ui.components.card
import telletix.store.ui.theme.LocalTokens
import telletix.store.ui.theme.Palette

/** Minimum tile width of the adaptive grid. */
private const val TILE_MIN_PX = 470

@Composable
fun AppListScreen(cs: CatalogState, jobs: JobsState, ui: StoreUi) {
    // Sizes below go through tk.dp, so pad, gap and fixed widths scale with the current tokens.
    val tk = LocalTokens.current

    Row(
        Modifier
            .fillMaxSize()
            .background(Palette.bg),
    ) {
        // The rail's badge count is the number of items whose state is UPDATE_AVAILABLE.
        Rail(cs, ui, cs.items.count { it.state == AppState.UPDATE_AVAILABLE })

        Column(Modifier.weight(1f).fillMaxHeight()) {
            // The banner sits above the content rather than replacing it, so loaded items stay
            // visible on error.
            if (cs.error != null) Banner(cs, ui)

            if (cs.items.isNotEmpty()) {
                // Prefers telletix.home, else the first item; first() cannot throw because the list
                // is non-empty here. With telletix.home at index 3, the grid gets items 0, 1, 2 and
                // 4.
                val heroApp = cs.items.firstOrNull { it.app.packageName == "telletix.home" }
                    ?: cs.items.first()
                // Identity comparison removes only the hero instance itself.
                val others = cs.items.filter { it !== heroApp }
                Row(
                    Modifier.weight(1f).fillMaxWidth().padding(tk.dp(tk.pad)),
                    horizontalArrangement = Arrangement.spacedBy(tk.dp(tk.gap)),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Hero: fixed width, full height.
                    HeroCard(heroApp, jobs.jobFor(heroApp.app.packageName), ui,
                        Modifier.width(tk.dp(500)).fillMaxHeight())
                    // Grid: adaptive columns, scrollable.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(tk.dp(TILE_MIN_PX)),
                        modifier = Modifier.weight(1f).fillMaxHeight().testTag("grid"),
                        verticalArrangement = Arrangement.spacedBy(tk.dp(14)),
                        horizontalArrangement = Arrangement.spacedBy(tk.dp(14)),
                    ) {
                        // Package names must be unique, because the lazy grid rejects duplicate
                        // keys.
                        items(others, key = { it.app.packageName }) { item ->
                            AppListGridItem(item, others, jobs, ui)
                        }
                    }
                }
            } else {
                // Passing the Column scope lets EmptyState use column-scoped modifiers.
                EmptyState(cs, ui)
            }
        }
    }
}

/** One grid cell: the app's tile with its job and download progress. */
@Composable
private fun AppListGridItem(item: AppItem, others: List<AppItem>, jobs: JobsState, ui: StoreUi) {
    val pkg = item.app.packageName
    AppTile(item, jobs.jobFor(pkg), jobs.downloadFor(pkg), ui)
}

/**
 * Groups a label, an icon, bg and fg colours and a right string; the class is private to this
 * file.
 */
private data class StripSpec(val label: String, val icon: Icon, val bg: Color, val fg: Color, val right: String)

/*
 * Builds the store's left navigation rail. Rail
 * reads CatalogState and StoreUi to choose a refresh-status line. It draws three RailItem rows
 * that set ui.screen when tapped, followed by a refresh button that calls ui.refresh().
 */

private enum class Sort { UPDATE, NAME }

/**
 * Left column: navigation sections + last refresh + refresh control.
 */
@Composable
private fun Rail(state: CatalogState, ui: StoreUi, updatesCount: Int) {
    val t = LocalTokens.current
    // The first match wins. A finished refresh with no error shows its time. Failing that, the
    // last successful time is shown with its date. Failing that, an ongoing refresh shows the
    // loading text. When none apply the result is null, and the status row is omitted.
    val whenText: String? = when {
        state.lastRefreshMillis != null && state.error == null ->
            stringResource(R.string.updated_at, Fmt.time(state.lastRefreshMillis))
        ui.lastOkMillis != null ->
            stringResource(R.string.last_time, Fmt.timeDate(ui.lastOkMillis!!))
        state.refreshing -> stringResource(R.string.loading_list)
        else -> null
    }
    Column(
        Modifier
            .width(t.dp(300))
            .fillMaxHeight()
            .background(Palette.s1)
            .border(BorderStroke(1.dp, Palette.edge))
            .padding(horizontal = t.dp(20), vertical = t.dp(20)),
        verticalArrangement = Arrangement.spacedBy(t.dp(10)),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each item's click only assigns ui.screen. Only the Updates item carries a nonzero badge,
        // taken from updatesCount.
        RailItem(
            Icon.Layers, stringResource(R.string.nav_apps),
            true, count = 0, tag = "nav_apps",
        ) { ui.screen = Screen.APPS }
        RailItem(
            Icon.ArrowUpCircle, stringResource(R.string.nav_updates),
            false, count = updatesCount, tag = "nav_updates",
        ) { ui.screen = Screen.UPDATES }
        RailItem(
            Icon.Rocket, stringResource(R.string.nav_setup),
            false, count = 0, tag = "nav_setup",
        ) { ui.screen = Screen.SETUP }
        // The weighted spacer takes all leftover height, pushing the status row and refresh button
        // to the bottom of the rail.
        Spacer(Modifier.weight(1f))
        if (whenText != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(t.dp(10)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Ic(Icon.Clock, 28, Palette.muted)
                Meta(whenText, Modifier.testTag("when"))
            }
        }
        val refreshLabel = stringResource(R.string.action_refresh)
        // The button is disabled while state.refreshing is true, so this button cannot start a
        // second refresh on top of a running one.
        Btn(
            refreshLabel, Icon.Refresh, BtnStyle.Secondary,
            tag = "btn_refresh",
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.refreshing,
        ) { ui.refresh() }
    }
}

/*
 * Builds the rows, buttons and tiles of the app list screen. RailItem draws a rail row with a
 * selection tint and an optional count badge. All sizes go
 * through the LocalTokens scale and all colours come from Palette.
 */

// One tappable rail row with an icon, a label and an optional count badge.
@Composable
private fun RailItem(
    icon: Icon,
    label: String,
    selected: Boolean,
    count: Int,
    tag: String,
    onClick: () -> Unit
) {
    // tk.dp turns token units into Dp, so the row's height, radius and spacing all follow the same
    // token scale.
    val tk = LocalTokens.current
    val sh = RoundedCornerShape(tk.dp(tk.radius))
    // The row is tk.tap minus 14 units high, so a tap value of 100 gives 86 units.
    Row(
        modifier = Modifier
            .testTag(tag)
            .fillMaxWidth()
            .height(tk.dp(tk.tap - 14))
            .clip(sh)
            .background(if (selected) Palette.mix(Palette.accent, 0.14f, Palette.s1) else Color.Transparent)
            .border(BorderStroke(1.dp, if (selected) Palette.accent else Palette.edge), sh)
            .clickable(onClick = onClick)
            .padding(horizontal = tk.dp(20)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(tk.dp(16))
    ) {
        Ic(icon, 34, if (selected) Palette.accent else Palette.fg)
        CsText(label, tk.fsM + 2, FontWeight.SemiBold, if (selected) Palette.accent else Palette.fg, maxLines = 1, modifier = Modifier.weight(1f))
        // The badge appears only for a positive count, so zero or a negative count hides it.
        if (count > 0) {
            Box(
                modifier = Modifier.size(tk.dp(40)).clip(CircleShape)
                    .background(Palette.mix(Palette.accent, 0.14f, Palette.s1)),
                contentAlignment = Alignment.Center
            ) {
                // The count is grouped by the default locale, and any commas become spaces. Under
                // a comma-grouping locale, 12345 becomes "12 345".
                CsText("%,d".format(count).replace(',', ' '), 22, FontWeight.Bold, Palette.accent)
            }
        }
    }
}

/*
 * Draws a featured card for one catalog app: a badge row, a large icon, the name and package, a
 * description and an action strip pinned to the bottom. HeroCard wraps its content in the heroCard
 * modifier, which clips and tints the card. Tapping anywhere on the card writes the package name
 * into ui.selected, which is how a selection reaches StoreUi. All sizes come from LocalTokens, and
 * Strip gets the same item, job state and ui.
 */

/**
 * The job state may be null and is passed on to Strip unchanged, while the icon is driven by
 * item.state instead.
 */
@Composable
private fun HeroCard(
    item: AppItem,
    job: JobState?,
    ui: StoreUi,
    modifier: Modifier,
) {
    val t = LocalTokens.current
    val app = item.app
    // heroCard clips before clickable and padding, so the click ripple and the inner padding stay
    // inside the rounded shape; the test tag is "tile_" plus the package name, for example
    // "tile_com.example".
    Column(
        modifier = heroCard(modifier.testTag("tile_" + app.packageName))
            .clickable { ui.selected = app.packageName }
            .padding(t.dp(t.pad)),
        verticalArrangement = Arrangement.spacedBy(t.dp(t.gap * 0.7f)),
    ) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(t.dp(t.radius)))
                .background(Palette.s3)
                .padding(horizontal = t.dp(20), vertical = t.dp(8)),
            horizontalArrangement = Arrangement.spacedBy(t.dp(10)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Ic(Icon.Home, 26, Palette.fg)
            // The badge text is two steps above the small font size and is kept to a single line.
            CsText(stringResource(R.string.hero_badge), t.fsS + 2, FontWeight.SemiBold, maxLines = 1)
        }
        AppIcon(app.name, app.packageName, app.iconUrl, 120, badge = item.state)
        Column(verticalArrangement = Arrangement.spacedBy(t.dp(6))) {
            CsText(app.name, t.fsXl, FontWeight.Bold, maxLines = 1, letterSpacing = -0.3f)
            Meta(app.packageName, mono = true)
        }
        // Falls back to a generic text when the catalog entry has no description.
        CsText(app.description ?: stringResource(R.string.hero_desc), t.fsM, maxLines = 3)
        // The weighted spacer takes the column's leftover height, so Strip sits at the card's
        // bottom edge when the card is taller than its content.
        Spacer(Modifier.weight(1f))
        Strip(item, job, ui, Modifier.fillMaxWidth())
    }
}

/** Rounded card with an accent-tinted background and border. */
@Composable
private fun heroCard(modifier: Modifier): Modifier {
    val t = LocalTokens.current
    val shape = RoundedCornerShape(t.dp(t.radiusCard))
    // The fill mixes the accent with s1 at weight 0.05 and the border at 0.25, so the border
    // carries more accent; the border width is a fixed 1.dp and is not scaled through the tokens.
    return modifier
        .clip(shape)
        .background(Palette.mix(Palette.accent, 0.05f, Palette.s1))
        .border(BorderStroke(1.dp, Palette.mix(Palette.accent, 0.25f, Palette.s1)), shape)
}

/*
 * Draws one catalog entry as a tappable card, plus a compact status view for an install job.
 * AppTile shows MiniProgress whenever a job state is passed in, and otherwise shows an action
 * button. Both the button's look and its click handler branch on the same AppState, so the label
 * always matches the action. Tapping the card itself selects the package through ui.selected,
 * while the button calls ui.install or ui.open.
 */

/**
 * The card has a fixed height. `job` is this package's current job, or null when there is none.
 */
@Composable
fun AppTile(item: AppItem, job: JobState?, progress: DownloadProgress?, ui: StoreUi) {
    val t = LocalTokens.current
    val ctx = LocalContext.current
    val app = item.app
    Row(
        Modifier.testTag("tile_${app.packageName}").fillMaxWidth().height(t.dp(92)).card()
            .clickable { ui.selected = app.packageName }.padding(horizontal = t.dp(16)),
        horizontalArrangement = Arrangement.spacedBy(t.dp(14)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppIcon(app.name, app.packageName, app.iconUrl, 64, badge = item.state)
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
        // Any non-null job, including Succeeded and Failed, replaces the action button, so the
        // button comes back only once the caller passes null again.
        if (job != null) {
            MiniProgress(job, Modifier.width(t.dp(190)).testTag("job_${app.packageName}"))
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

/*
 * Draws two pieces of an app list row: a compact step-and-bar progress view and an action strip
 * for one catalog app. The strip first checks for a running job; if there is one, it shows staged
 * progress in the same slot and offers no action. Otherwise the app's state picks the strip's
 * label, icon, colors and subtitle, and the same state picks what a tap does. A tap runs an
 * install, open or update through the shared StoreUi.
 */

// Compact progress: step label (plus percent while downloading) above a 5-stage bar.
@Composable
fun MiniProgress(job: JobState, modifier: Modifier = Modifier) {
  val t = LocalTokens.current
  val stage = segmentOf(job.step)
  // A job with no progress yet counts as zero, so the bar still draws the minimum sliver set
  // below.
  val frac = job.progress?.fraction ?: 0f
  val label = stringResource(job.step.labelRes)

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
private fun Strip(item: AppItem, job: JobState?, ui: StoreUi, modifier: Modifier) {
  val t = LocalTokens.current
  val ctx = LocalContext.current
  val app = item.app
  if (job != null) {
    // In-flight: staged determinate progress inside the strip slot.
    StagedProgress(job, modifier.testTag("job_${app.packageName}"))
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
    { runStripAction(item, ui, ctx, app) }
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

/*
 * Draws an install job's progress as a fixed-height block, with a title row above five stage bars,
 * and maps an app's catalog state to the strip button's action. The stage index from segmentOf
 * sets both the label and how much of each bar is filled.
 */

@Composable
fun StagedProgress(job: JobState, modifier: Modifier = Modifier) {
    val t = LocalTokens.current
    val seg = segmentOf(job.step)
    // A job without progress data counts as zero, so the first bar shows only its minimum sliver.
    val frac = job.progress?.fraction ?: 0f
    val segNames = listOf(R.string.seg_download, R.string.seg_sha, R.string.seg_signer, R.string.seg_install, R.string.seg_grant)
    Column(modifier.height(t.dp(t.tap)), verticalArrangement = Arrangement.spacedBy(t.dp(10), Alignment.CenterVertically), horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(t.dp(10)), verticalAlignment = Alignment.CenterVertically) {
            // When segmentOf gives an index outside 0..4, the step's own label is shown and the
            // counter is hidden.
            val name = if (seg in 0..4) stringResource(segNames[seg]) else stringResource(job.step.labelRes)
            CsText(name, 24, FontWeight.Bold, maxLines = 1)
            if (job.step == Step.DOWNLOAD) Meta(stringResource(R.string.job_percent, (frac * 100).toInt()))
            // The counter is one-based, so stage index 2 shows as step 3.
            if (seg in 0..4) Meta(stringResource(R.string.step_counter, seg + 1))
        }
        // five equal cells, one per stage; the first stage fills with the download fraction
        Row(horizontalArrangement = Arrangement.spacedBy(t.dp(6)), verticalAlignment = Alignment.Top) {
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

/*
 * Draws the warning strip and the empty-list panel for the app list, both driven by a CatalogState
 * and a StoreUi. The banner appears only when the state carries an error. Its text depends on
 * whether the error is a network one and whether a catalog is already held. The empty panel fills
 * the remaining column height and changes its body text while a refresh runs. It shows a Wi-Fi
 * settings button only while the backend's wifi flow reports no connection, beside a refresh
 * button that is always shown.
 */

@Composable
private fun Banner(state: CatalogState, ui: StoreUi) {
    val t = LocalTokens.current
    // The early return skips the whole banner, Row included, whenever the state has no error.
    val error = state.error ?: return
    val ctx = LocalContext.current
    val offline = error is CatalogError.Network
    // A network error with no catalog yet gets the no-catalog message. A network error with a
    // catalog shows the last good time when ui.lastOkMillis is set, or the timeless variant when
    // it is null. Any other error is shown through text() on its own message.
    val message = when {
        offline && state.catalog == null -> ctx.getString(R.string.err_no_catalog)
        offline -> {
            val ms = ui.lastOkMillis
            if (ms != null) ctx.getString(
                R.string.offline_banner,
                Fmt.timeDate(ms),
            ) else ctx.getString(R.string.offline_banner_no_time)
        }
        else -> ctx.text(error.message)
    }
    // One shape is used for both the clip and the border, so the fill and the outline follow the
    // same rounded corners.
    val shape = RoundedCornerShape(t.dp(t.radius))
    Row(
        Modifier.fillMaxWidth()
            .padding(start = t.dp(t.pad), top = t.dp(t.gap), end = t.dp(t.pad))
            .clip(shape)
            .background(Palette.mix(Palette.warn, 0.10f, Palette.s1))
            .border(BorderStroke(1.dp, Palette.mix(Palette.warn, 0.40f, Palette.s1)), shape)
            .padding(start = t.dp(28), top = t.dp(12), end = t.dp(12), bottom = t.dp(12))
            .testTag("banner"),
        horizontalArrangement = Arrangement.spacedBy(t.dp(20)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ic(if (offline) Icon.WifiOff else Icon.TriangleAlert, 34, Palette.warn)
        CsText(
            message,
            size = 22,
            color = Palette.fg,
            maxLines = 2,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun ColumnScope.EmptyState(state: CatalogState, ui: StoreUi) {
    val t = LocalTokens.current
    // Modifier.weight needs a ColumnScope receiver, which is why EmptyState is an extension on it;
    // the panel takes whatever height its siblings leave in the parent column.
    Column(
        Modifier.weight(1f).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(t.dp(16), Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Ic(Icon.Package, 96, Palette.muted)
        CsText(stringResource(R.string.empty_title), size = t.fsXl, weight = FontWeight.Bold)
        // While refreshing is true, the loading text replaces the empty message.
        Meta(stringResource(if (state.refreshing) R.string.loading_list else R.string.empty_body))
        Spacer(Modifier.height(t.dp(8)))
        // Sin Wi-Fi: un botón para abrir el selector; el reintento está siempre visible.
        val wifiConnected by ui.backend.wifi.collectAsState()
        val ctx = LocalContext.current
        Row(
            horizontalArrangement = Arrangement.spacedBy(t.dp(t.gap)),
            verticalAlignment = Alignment.Top,
        ) {
            if (!wifiConnected) {
                Btn(
                    stringResource(R.string.setup_wifi_open),
                    Icon.Wifi,
                    style = BtnStyle.Primary,
                    tag = "btn_wifi_open_empty",
                ) {
                    ui.openWifiSettings(ctx)
                }
            }
            // The button is disabled while refreshing is true, so it cannot be pressed again until
            // the running refresh clears the flag.
            Btn(
                stringResource(R.string.action_refresh),
                Icon.Refresh,
                style = BtnStyle.Secondary,
                tag = "btn_refresh_empty",
                enabled = !state.refreshing,
            ) { ui.refresh() }
        }
    }
}

/*
 * Shared pieces for the app list: a thin rounded progress bar, the version text for an AppItem
 * chosen by its state, and mappings from AppState to a chip kind and a status string resource. Bar
 * reads LocalTokens and versionLine reads string resources, so both must run inside composition.
 */

/** Barra fina com preenchimento fracionário (fração limitada a 0..1). */
@Composable
fun Bar(fraction: Float, heightDp: Int, fill: Color = Palette.accent) {
    val t = LocalTokens.current
    Spacer(
        Modifier
            .fillMaxWidth()
            .height(t.dp(heightDp))
            .clip(RoundedCornerShape(t.dp(heightDp)))
            .background(Palette.s3)
            .drawBehind {
                // The fill is drawn behind over the s3 track: its width is the full width times
                // the clamped fraction, so on a 200 px bar 0.25 gives 50 px and 1.4 gives 200 px.
                // The corner radius is half the height, which rounds the ends.
                drawRoundRect(
                    fill,
                    size = Size(size.width * fraction.coerceIn(0f, 1f), size.height),
                    cornerRadius = CornerRadius(size.height / 2),
                )
            },
    )
}

/** Linha de versão. Quando há uma atualização e a versão instalada é conhecida,
 *  mostra "atual → nova"; senão, só a versão do catálogo. */
@Composable
fun versionLine(item: AppItem): String {
    val app = item.app
    // Both string forms end with the same total size, formatted once here.
    val total = Fmt.mb(app.totalSize)
    val installed = item.installed?.versionName
    return if (item.state == AppState.UPDATE_AVAILABLE && installed != null) {
        stringResource(R.string.version_arrow, installed, app.versionName, total)
    } else {
        stringResource(R.string.version_plain, app.versionName, total)
    }
}

/**
 * This when is an expression, so it must cover every AppState. A new state will not compile until
 * it is mapped here and in labelRes.
 */
fun AppState.chipKind() = when (this) {
    AppState.UPDATE_AVAILABLE -> ChipKind.Update
    AppState.INSTALLED -> ChipKind.Installed
    AppState.NOT_INSTALLED -> ChipKind.New
}

fun AppState.labelRes() = when (this) {
    AppState.UPDATE_AVAILABLE -> R.string.status_update
    AppState.INSTALLED -> R.string.status_installed
    AppState.NOT_INSTALLED -> R.string.status_new
}
