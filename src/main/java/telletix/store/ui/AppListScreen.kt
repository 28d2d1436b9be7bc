/*
 * Lays out the store's main screen: a rail on the left and, beside it, an optional error banner
 * above either a hero card next to a scrolling grid of apps or an empty state. All content is read
 * from CatalogState and JobsState on each recomposition. The hero is removed from the grid list,
 * so no app appears in both.
 */
package telletix.store.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import telletix.store.catalog.AppState
import telletix.store.catalog.CatalogState
import telletix.store.install.JobsState
import telletix.store.ui.theme.Palette
import telletix.store.ui.theme.LocalTokens

/** Minimum tile width of the adaptive grid. */
private const val TILE_MIN_PX = 470

@Composable
fun AppListScreen(cs: CatalogState, jobs: JobsState, ui: StoreUi) {
    // Sizes below go through tk.dp, so pad, gap and fixed widths scale with the current tokens.
    val tk = LocalTokens.current
    val updates = ui.updatable(cs, jobs).size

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
                EmptyState(this, cs, ui)
            }
        }
    }
}
