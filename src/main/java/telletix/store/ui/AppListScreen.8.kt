/*
 * Draws the warning strip and the empty-list panel for the app list, both driven by a CatalogState
 * and a StoreUi. The banner appears only when the state carries an error. Its text depends on
 * whether the error is a network one and whether a catalog is already held. The empty panel fills
 * the remaining column height and changes its body text while a refresh runs. It shows a Wi-Fi
 * settings button only while the backend's wifi flow reports no connection, beside a refresh
 * button that is always shown.
 */
package telletix.store.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import telletix.store.R
import telletix.store.catalog.CatalogError
import telletix.store.catalog.CatalogState
import telletix.store.ui.components.Btn
import telletix.store.ui.components.BtnStyle
import telletix.store.ui.components.CsText
import telletix.store.ui.components.Ic
import telletix.store.ui.components.Icon
import telletix.store.ui.components.Meta
import telletix.store.ui.theme.Palette
import telletix.store.ui.theme.localTokens

@Composable
private fun Banner(state: CatalogState, ui: StoreUi) {
    val t = localTokens.current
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
        else -> text(ctx, error.message)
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
    val t = localTokens.current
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
                    testTag = "btn_wifi_open_empty",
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
                testTag = "btn_refresh_empty",
                enabled = !state.refreshing,
            ) { ui.refresh() }
        }
    }
}
