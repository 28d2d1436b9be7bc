/*
 * Draws the store's 64-unit top bar with the app icon and name on the left and, pushed to the
 * right, a WiFi button whose background, icon and label follow the backend's wifi state and which
 * opens the WiFi settings when tapped.
 */
package telletix.store.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import telletix.store.ui.components.CsText
import telletix.store.ui.components.Icon
import telletix.store.ui.components.Ic
import telletix.store.ui.theme.LocalTokens
import telletix.store.ui.theme.Palette

/** ========== TOP BAR ========== */
@Composable
fun StoreTopBar(ui: StoreUi) {
    val t = LocalTokens.current
    // The context is read here during composition, because the click lambda runs later, outside
    // composition, where LocalContext cannot be read.
    val appCtx = LocalContext.current
    // Collecting the flow as state recomposes the bar on every emission, so the button switches
    // between its on and off looks without any other refresh.
    val wifiOn by ui.backend.wifi.collectAsState()

    Row(modifier = Modifier.fillMaxWidth()
        .height(t.dp(64)).background(Palette.s1)
        .border(BorderStroke(1.dp, Palette.edge))
        .padding(horizontal = t.dp(t.pad)).testTag("top_bar"),
        horizontalArrangement = Arrangement.spacedBy(t.dp(14)), verticalAlignment = Alignment.CenterVertically) {
        Ic(Icon.Package, 38, Palette.accent)
        CsText(stringResource(R.string.app_name), t.fsM + 2, FontWeight.Bold, maxLines = 1, letterSpacing = -0.2f)
        // The weighted spacer takes all leftover width, which keeps the WiFi button at the right
        // edge whatever the title length.
        Spacer(Modifier.weight(1f))
        // Global WiFi button: shows the WiFi state and opens the WiFi settings.
        val shape = RoundedCornerShape(t.dp(t.radius))
        // The "btn_wifi_global" and "wifi_state" test tags are the keys UI tests use to find this
        // button and its label, so renaming them breaks those lookups.
        Row(modifier = Modifier.testTag("btn_wifi_global").height(t.dp(52)).clip(shape)
            .background(if (wifiOn) Palette.mix(Palette.ok, 0.12f, Palette.s1) else Palette.accent)
            .clickable { ui.openWifiSettings(appCtx) }
            .padding(horizontal = t.dp(22)),
            horizontalArrangement = Arrangement.spacedBy(t.dp(10)), verticalAlignment = Alignment.CenterVertically) {
            // When on, the content uses Palette.ok over a mix of ok and s1; when off, onAccent
            // sits on a full accent fill.
            val contentColor = if (wifiOn) Palette.ok else Palette.onAccent
            Ic(if (wifiOn) Icon.Wifi else Icon.WifiOff, 30, contentColor)
            CsText(stringResource(if (wifiOn) R.string.topbar_wifi_on else R.string.topbar_wifi_off),
                t.fsM - 2, FontWeight.SemiBold, contentColor, maxLines = 1, modifier = Modifier.testTag("wifi_state"))
        }
    }
}
