/*
 * Builds the Wi-Fi gate of the setup screen as a full-size card holding an icon, a title, optional
 * body text and a row of buttons. WifiGate picks the body string from a byte count. It fills the
 * button slot of Centered with two actions that call into StoreUi and its backend. Centered takes
 * all sizes from localTokens, so spacing and fonts follow the current theme tokens.
 */
package telletix.store.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import telletix.store.R
import telletix.store.ui.components.BtnStyle
import telletix.store.ui.components.Icon
import telletix.store.ui.components.Ic
import telletix.store.ui.components.Btn
import telletix.store.ui.components.CsText
import telletix.store.ui.components.card
import telletix.store.ui.theme.Palette
import telletix.store.ui.theme.localTokens

/**
 * Children are spaced t.dp(16) apart and grouped in the vertical centre of the card; color tints
 * only the icon and defaults to Palette.muted.
 */
@Composable
private fun Centered(icon: Icon, title: String, body: String?, color: Color = Palette.muted, buttons: @Composable () -> Unit) {
    val t = localTokens.current
    Column(
        Modifier
            .fillMaxSize()
            .card()
            .padding(t.dp(40)),
        verticalArrangement = Arrangement.spacedBy(t.dp(16), Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Ic(icon, size = 96, color = color)
        CsText(title, size = t.fsXl - 4, weight = FontWeight.Bold, textAlign = TextAlign.Center)
        // A null body drops the text entirely; otherwise it is capped at three lines and centered
        // within a width of t.dp(1000).
        if (body != null) CsText(body, size = t.fsM, color = Palette.muted, maxLines = 3, textAlign = TextAlign.Center, modifier = Modifier.width(t.dp(1000)))
        // Because the column's spacing applies on both sides of this spacer, the gap above the
        // buttons becomes t.dp(16) + t.dp(6) + t.dp(16).
        Spacer(Modifier.height(t.dp(6)))
        // The buttons lambda emits into a Row, so its buttons sit side by side, t.gap apart.
        Row(horizontalArrangement = Arrangement.spacedBy(t.dp(t.gap)), verticalAlignment = Alignment.Top) { buttons() }
    }
}

@Composable
private fun WifiGate(bytes: Long, ui: StoreUi) {
    // The context is read during composition because the onClick lambda below is not composable
    // and cannot read LocalContext itself.
    val ctx = LocalContext.current
    // The test tag covers the whole gate; with bytes of 0 or less the size-free text is shown,
    // while 5_000_000 would be passed through Fmt.mb into setup_wifi_body.
    Box(Modifier.testTag("wifi_gate")) {
        // Size is only shown when known
        val body = if (bytes > 0L) stringResource(R.string.setup_wifi_body, Fmt.mb(bytes))
        else stringResource(R.string.setup_wifi_body_unknown)
        // Palette.warn replaces the default muted tint on the icon.
        Centered(
            Icon.WifiOff,
            stringResource(R.string.setup_wifi_title),
            body,
            Palette.warn,
        ) {
            Btn(stringResource(R.string.setup_wifi_open), Icon.Wifi, BtnStyle.Primary, "btn_wifi_open",
                onClick = { ui.openWifiSettings(ctx) })
            Btn(stringResource(R.string.setup_wifi_recheck), Icon.Refresh, BtnStyle.Secondary, "btn_wifi_recheck",
                onClick = { ui.backend.recheckWifi() })
        }
    }
}
