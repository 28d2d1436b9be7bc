/*
 * Builds the store's left navigation rail and picks the short description shown on app tiles. Rail
 * reads CatalogState and StoreUi to choose a refresh-status line. It draws three RailItem rows
 * that set ui.screen when tapped, followed by a refresh button that calls ui.refresh(). The blurb
 * helpers map an AppEntry's category, archived flag and theme to one of the TileStrings texts.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import telletix.store.R
import telletix.store.catalog.CatalogState
import telletix.store.ui.components.Btn
import telletix.store.ui.components.BtnStyle
import telletix.store.ui.components.Ic
import telletix.store.ui.components.Icon
import telletix.store.ui.components.Meta
import telletix.store.ui.theme.LocalTokens
import telletix.store.ui.theme.Palette

/** Section selected in the side rail. */
enum class Screen { APPS, UPDATES, SETUP }

private enum class Sort { UPDATE, NAME }

/**
 * The order of the checks matters. Overlays are tested first, so an archived overlay gets arch and
 * any other overlay gets overlay. Archived non-overlays also get arch. Category checks ignore
 * case, but theme must match "OCR" or "Maps" exactly. For example, category "Overlay" with
 * archived false yields s.overlay.
 */
private fun blurb(app: AppEntry, s: UiStrings.TileStrings): String = when {
    app.category.equals("overlay", ignoreCase = true) ->
        if (app.archived) s.arch else s.overlay
    app.archived -> s.arch
    app.category.equals("launcher", ignoreCase = true) -> s.launcher
    app.theme == "OCR" -> s.ocr
    app.theme == "Maps" -> s.map
    else -> s.service
}

/**
 * Only two outcomes exist: overlays, matched without regard to case, get generic_ov, and
 * everything else gets generic.
 */
private fun genericBlurb(app: AppEntry, s: UiStrings.TileStrings): String =
    if (app.category.equals("overlay", ignoreCase = true)) s.generic_ov else s.generic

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
            stringResource(R.string.updated_at, Fmt.time(state.lastRefreshMillis!!))
        ui.lastOkMillis != null ->
            stringResource(R.string.last_time, Fmt.timeDate(ui.lastOkMillis!!))
        state.refreshing -> stringResource(R.string.loading_list)
        else -> null
    }
    val whenIc = Icon.Clock
    Column(
        Modifier
            .width(t.dp(300))
            .fillMaxHeight()
            .background(Palette.S1)
            .border(BorderStroke(1.dp, Palette.Edge))
            .padding(horizontal = t.dp(20), vertical = t.dp(20)),
        verticalArrangement = Arrangement.spacedBy(t.dp(10)),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each item's click only assigns ui.screen. Only the Updates item carries a nonzero badge,
        // taken from updatesCount.
        RailItem(
            Icon.Layers, stringResource(R.string.nav_apps),
            true, badge = 0, tag = "nav_apps",
        ) { ui.screen = Screen.APPS }
        RailItem(
            Icon.ArrowUpCircle, stringResource(R.string.nav_updates),
            false, badge = updatesCount, tag = "nav_updates",
        ) { ui.screen = Screen.UPDATES }
        RailItem(
            Icon.Rocket, stringResource(R.string.nav_setup),
            false, badge = 0, tag = "nav_setup",
        ) { ui.screen = Screen.SETUP }
        // The weighted spacer takes all leftover height, pushing the status row and refresh button
        // to the bottom of the rail.
        Spacer(Modifier.weight(1f))
        if (whenText != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(t.dp(10)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                telletix.store.ui.components.Ic(whenIc, 28, Palette.Muted)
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

@Composable
private fun RailItem(
    icon: Icon, label: String, selected: Boolean,
    badge: Int, tag: String, onClick: () -> Unit,
) {
    val t = LocalTokens.current
    val shape = RoundedCornerShape(t.radius)
    // Modifier order matters here. Clipping before the background makes the fill follow the
    // rounded shape. Placing clickable before padding makes the whole padded area respond to taps.
    val modifier = Modifier
        .fillMaxWidth()
        .clip(shape)
        .background(if (selected) Palette.Iris.copy(alpha = 0.16f) else Color.Transparent)
        .border(BorderStroke(1.dp, if (selected) Palette.Iris else Palette.Edge), shape)
        .clickable(onClick = onClick)
        .testTag(tag)
        .padding(horizontal = t.dp(20), vertical = t.dp(16))
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Ic(icon, 36, if (selected) Palette.Iris else Palette.Muted)
        Spacer(Modifier.width(t.dp(16)))
        // The weighted, single-line label takes the remaining width and ellipsizes, which leaves
        // room for the badge.
        Text(
            label, color = if (selected) Palette.Cream else Palette.Ink, fontSize = 26.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Zero or negative counts draw no badge.
        if (badge > 0) {
            Box(
                Modifier.clip(RoundedCornerShape(20)).background(Palette.Iris)
                    .padding(horizontal = t.dp(14), vertical = t.dp(3)),
            ) {
                // The count is grouped by the default locale, and any commas become spaces. Under
                // a comma-grouping locale, 12345 becomes "12 345".
                Text(
                    "%,d".format(badge).replace(',', ' '), color = Color.White,
                    fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                )
            }
        }
    }
}
