/*
 * Builds the updates screen from catalog state and install jobs. UpdatePlan.diff turns the catalog
 * items into update rows, and the store's own package name is passed to it. The screen then shows
 * either a table of those rows with a bottom "update all" bar, or an all-current summary of the
 * installed apps. Apps that already have a job still appear with their own row action, but they
 * are left out of the bulk update list. A line for the post-update phase, collected from a backend
 * flow, is shown above the content while that phase is not idle.
 */
package telletix.store.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import telletix.store.R
import telletix.store.catalog.AppItem
import telletix.store.catalog.CatalogApp
import telletix.store.catalog.CatalogState
import telletix.store.install.JobKind
import telletix.store.install.JobsState
import telletix.store.ui.components.BtnStyle
import telletix.store.ui.components.Btn
import telletix.store.ui.components.CsText
import telletix.store.ui.components.Icon
import telletix.store.ui.components.Ic
import telletix.store.ui.components.Meta
import telletix.store.ui.components.card
import telletix.store.ui.theme.Palette
import telletix.store.ui.theme.LocalTokens
import telletix.store.update.PostUpdateStatus
import telletix.store.update.UpdatePlan
import telletix.store.update.UpdateRow

/**
 * These weights are shared by TableHeader and by every UpdateTable row, next to a 1.2 app column
 * and a fixed 440 dp action box. Header labels line up with the row cells only because both use
 * these same values.
 */
private const val C_CURRENT = 0.20f
private const val C_NEW = 0.30f
private const val C_SIZE = 0.20f

/** Actualizaciones: diff entre el catálogo y lo instalado; tabla actual -> nueva;
 *  "Actualizar todo" global; estado "todo al día" con check. */
@Composable
fun UpdatesScreen(cs: CatalogState, jobs: JobsState, ui: StoreUi) {
    val t = LocalTokens.current
    // The key is Unit, so the installed list reloads once when the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { ui.backend.reloadInstalled() }
    val self = ui.backend.selfPackage
    // This is recomputed on every recomposition from the current catalog items, so it follows
    // catalog changes without any cached copy.
    val updates = UpdatePlan.diff(cs.items, self.orEmpty())
    // Only rows whose package has no job are passed to "update all", so apps already queued or
    // running are not enqueued twice. For example, with 3 updates and one already downloading, the
    // button gets 2 apps while the bar title still counts 3.
    val eligible = updates.filter { jobs.jobFor(it.app.packageName) == null }
    // The sum covers every update row, including those with a job in progress, so the subtitle and
    // the bar always report the full size.
    val totalBytes = updates.sumOf { it.app.totalSize }

    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        // Weight 1 makes this column take the height left over, which keeps the bottom bar pinned
        // below it.
        Column(
            Modifier.weight(1f).padding(horizontal = t.dp(t.pad), vertical = t.dp(t.pad)),
            verticalArrangement = Arrangement.spacedBy(t.dp(t.gap)),
        ) {
            // The subtitle is null when there are no updates, so the header shows only the title
            // in the all-current state.
            ScreenHeader(
                title = stringResource(R.string.upd_title),
                subtitle = if (updates.isEmpty()) null
                else stringResource(
                    R.string.upd_subtitle,
                    updates.size, Fmt.mb(totalBytes)
                ),
                ui = ui,
                content = {
                    Btn(
                        stringResource(R.string.action_refresh), Icon.Refresh, BtnStyle.Secondary,
                        tag = "btn_refresh", enabled = !cs.refreshing, onClick = { ui.refresh() },
                    )
                },
            )
            // Indicador de la fase post-update.
            OptStatusLine(ui)
            // An empty diff switches to the summary of installed apps instead of an empty table.
            if (updates.isEmpty()) {
                AllCurrent(cs.items)
            } else {
                UpdateTable(updates, jobs, ui)
            }
        }
        // The bar exists only while some update is pending. Its button can still be disabled when
        // every pending app already has a job.
        if (updates.isNotEmpty()) {
            BottomBar(updates.size, totalBytes, eligible.map { it.app }, ui)
        }
    }
}

/**
 * Draws a header and a lazy list of update rows. Each row is keyed by package name, so per-row
 * state follows the app when the list changes. Compose requires these keys to be unique within the
 * list.
 */
@Composable
private fun UpdateTable(updates: List<UpdateRow>, jobs: JobsState, ui: StoreUi) {
    val t = LocalTokens.current
    Column(Modifier.fillMaxWidth().card()) {
        TableHeader(
            stringResource(R.string.upd_col_current),
            stringResource(R.string.upd_col_new),
            stringResource(R.string.upd_col_size),
        )
        LazyColumn(Modifier.testTag("update_table")) {
            items(updates.size, key = UpdateTableItemKey({ (it as UpdateRow).app.packageName }, updates) as (Int) -> Any,
                contentType = UpdateTableContentType(UpdateTableNullType, updates)) {
                val row = updates[it]
                Row(
                    Modifier.fillMaxWidth()
                        .padding(horizontal = t.dp(t.pad), vertical = t.dp(t.gap)),
                    horizontalArrangement = Arrangement.spacedBy(t.dp(t.gap)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The app column uses weight 1.2, the same as the header label.
                    Column(Modifier.weight(1.2f)) {
                        CsText(
                            row.app.name, t.fsM, weight = FontWeight.SemiBold,
                            maxLines = 1,
                        )
                    }
                    // When no current version is known, a dash is shown in its place.
                    Cell(row.fromName ?: "—", C_CURRENT, Palette.muted)
                    // Flecha + nueva versión, en la misma línea.
                    Row(
                        Modifier.weight(C_NEW), verticalAlignment = Alignment.CenterVertically
                    ) {
                        Ic(Icon.Arrow, size = t.fsM, color = Palette.warn)
                        CsText(
                            row.toName,
                            20, mono = true, color = Palette.fg,
                            modifier = Modifier.padding(start = t.dp(6)),
                        )
                    }
                    CsText(
                        Fmt.mb(row.app.totalSize), 20,
                        mono = true, color = Palette.muted, modifier = Modifier.weight(C_SIZE),
                    )
                    // This fixed 440 dp box matches the empty spacer at the end of TableHeader. It
                    // keeps the weighted columns the same width in the header and in the rows.
                    Box(Modifier.width(t.dp(440)), contentAlignment = Alignment.CenterEnd) {
                        // A row whose app already has a job shows its progress instead of the button.
                        val job = jobs.jobFor(row.app.packageName)
                        if (job != null) StagedProgress(job, Modifier.fillMaxWidth())
                        else Btn(
                            stringResource(R.string.action_update), Icon.Download, BtnStyle.Primary,
                            "action_${row.app.packageName}", onClick = { ui.install(row.app, JobKind.UPDATE) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws the table header row. The app label is fixed, and the current, new and size labels come
 * from the caller. Their weights match the row cells in UpdateTable.
 */
@Composable
private fun TableHeader(
    currentLabel: String,
    newLabel: String,
    sizeLabel: String,
    extra: String? = null,
) {
    val t = LocalTokens.current
    Row(
        Modifier.fillMaxWidth().height(t.dp(64)).background(Palette.s2)
            .padding(horizontal = t.dp(t.pad)),
        horizontalArrangement = Arrangement.spacedBy(t.dp(t.gap)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CsText(
            stringResource(R.string.upd_col_app), size = 22,
            weight = FontWeight.SemiBold, color = Palette.muted, modifier = Modifier.weight(1.2f),
        )
        CsText(currentLabel, size = 22, weight = FontWeight.SemiBold, color = Palette.muted, modifier = Modifier.weight(C_CURRENT))
        CsText(newLabel, size = 22, weight = FontWeight.SemiBold, color = Palette.muted, modifier = Modifier.weight(C_NEW))
        CsText(sizeLabel, size = 22, weight = FontWeight.SemiBold, color = Palette.muted, modifier = Modifier.weight(C_SIZE))
        // This empty box reserves the same width as the row action box, so the weighted labels
        // above sit over their cells.
        Box(Modifier.width(t.dp(440)))
    }
}

/**
 * This is declared on RowScope so it can apply a weight. The text is limited to one line with no
 * ellipsis.
 */
@Composable
private fun RowScope.Cell(value: String, weight: Float, color: Color) {
    CsText(
        value, size = 28, weight = FontWeight.Medium, color = color,
        maxLines = 1, modifier = Modifier.weight(weight),
    )
}

/** Barra inferior con la acción única: "Actualizar todo". */
@Composable
private fun BottomBar(count: Int, totalBytes: Long, apps: List<CatalogApp>, ui: StoreUi) {
    val t = LocalTokens.current
    Row(
        Modifier.fillMaxWidth().background(Palette.s1)
            .border(BorderStroke(1.dp, Palette.edge))
            .padding(horizontal = t.dp(t.pad), vertical = t.dp(20)),
        horizontalArrangement = Arrangement.spacedBy(t.dp(t.gap)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            // The title counts every pending update, while the button label below counts only the
            // apps without a job.
            CsText(stringResource(R.string.upd_bar_title, count), size = t.fsL, weight = FontWeight.Bold)
            Meta(stringResource(R.string.upd_bar_sub, Fmt.mb(totalBytes)))
        }
        Box(Modifier.width(t.dp(680))) {
            // The click passes the list captured at this composition, so it holds exactly the apps
            // shown as eligible in the label.
            Btn(
                stringResource(R.string.action_update_all, apps.size), Icon.Download, BtnStyle.Primary,
                tag = "btn_update_all",
                modifier = Modifier.fillMaxWidth().height(t.dp(t.tap * 1.25f)),
                enabled = apps.isNotEmpty(),
                onClick = { ui.updateAll(apps) },
            )
        }
    }
}

/** Estado "todo al día", con la lista de las aplicaciones instaladas.
 *  Si nada está instalado, solo el mensaje. */
@Composable
private fun AllCurrent(items: List<AppItem>) {
    val t = LocalTokens.current
    // This gives the rows listed in the summary table. Their current version and version code may
    // each be null.
    val installed = UpdatePlan.installed(items)
    Column(
        Modifier.fillMaxSize().testTag("all_current"),
        verticalArrangement = Arrangement.spacedBy(t.dp(t.gap)),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(t.dp(t.gap)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(t.dp(96)).clip(CircleShape).background(Palette.ok),
                contentAlignment = Alignment.Center,
            ) { Ic(Icon.Check, 60, Color.White) }
            Column {
                CsText(
                    stringResource(R.string.upd_all_done), size = t.fsXl, weight = FontWeight.Bold
                )
                // The message changes when nothing is installed, but the check header is shown in
                // both cases.
                Meta(
                    stringResource(
                        if (installed.isEmpty()) R.string.upd_none_installed
                        else R.string.upd_all_done_sub
                    )
                )
            }
        }
        // The table of installed apps appears only when at least one app is installed.
        if (installed.isNotEmpty()) {
            Column(Modifier.fillMaxWidth().card()) {
                // This header uses its own weights of 1, 0.25 and 0.25 rather than TableHeader.
                // The rows below must use the same weights and gap to stay aligned.
                Row(
                    Modifier.fillMaxWidth().height(t.dp(64)).background(Palette.s2)
                        .padding(horizontal = t.dp(t.pad)),
                    horizontalArrangement = Arrangement.spacedBy(t.dp(t.gap)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CsText(
                        stringResource(R.string.upd_col_app), size = 22,
                        weight = FontWeight.SemiBold, color = Palette.muted, modifier = Modifier.weight(1f)
                    )
                    CsText(
                        stringResource(R.string.upd_col_current), size = 22,
                        weight = FontWeight.SemiBold, color = Palette.muted, modifier = Modifier.weight(0.25f)
                    )
                    CsText(
                        stringResource(R.string.upd_col_code), size = 22,
                        weight = FontWeight.SemiBold, color = Palette.muted, modifier = Modifier.weight(0.25f)
                    )
                }
                LazyColumn {
                    items(installed.size, key = AllCurrentItemKey({ (it as AppItem).app.packageName }, installed) as (Int) -> Any,
                        contentType = AllCurrentContentType(AllCurrentNullType, installed)) { AllCurrentItem(installed, t)(this, it) }
                }
            }
        }
    }
}

/** Estado de la fase post-update: optimización en curso (X/Y), espera a
 *  estacionar o autocompilación. Nada mientras está inactiva. */
@Composable
private fun OptStatusLine(ui: StoreUi) {
    // Collecting the flow as state recomposes this line on every status change.
    val status = ui.backend.postUpdate.collectAsState().value
    val (txt, col) = when (status) {
        // When the status is idle, nothing is drawn and no space is taken.
        PostUpdateStatus.Idle -> return
        is PostUpdateStatus.Running -> stringResource(
            R.string.upd_opt_running,
            (status.done + 1).coerceAtMost(status.total), status.total
        ) to Palette.muted
        is PostUpdateStatus.WaitPark -> stringResource(R.string.upd_opt_park) to Palette.warn
        // SelfCompiling is matched by equality without "is", since it carries no data.
        PostUpdateStatus.SelfCompiling -> stringResource(R.string.upd_opt_self) to Palette.muted
    }
    // The colour comes from the branch: warn for waiting to park, muted for the others.
    Meta(txt, modifier = Modifier.testTag("upd_opt_status"), color = col)
}
