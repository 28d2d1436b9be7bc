/*
 * Draws one setup-bundle step as a fixed-height card row, reading the app record and the step
 * status from a SetupStepState. All spacing and sizes go through tokens.dp and the token font
 * sizes. A circled step number, the app icon, and a name with version and size come first, and a
 * trailing installed badge appears only for finished steps.
 */
package telletix.store.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import telletix.store.R
import telletix.store.setup.SetupStepState
import telletix.store.setup.StepStatus
import telletix.store.ui.components.AppIcon
import telletix.store.ui.components.CsText
import telletix.store.ui.components.Ic
import telletix.store.ui.components.Icon
import telletix.store.ui.components.Meta
import telletix.store.ui.components.card
import telletix.store.ui.theme.Palette
import telletix.store.ui.theme.LocalTokens

/** Card for one numbered step of the setup bundle: the app, its version and size, and whether it is installed. */
@Composable
private fun BundleCard(i: Int, state: SetupStepState) {
    val tokens = LocalTokens.current
    // The row's test tag is built from the package name, so a package of com.example.app gives
    // bundle_com.example.app; two steps for one package would share a tag.
    val app = state.item.app
    Row(
        modifier = Modifier.testTag("bundle_${app.packageName}").fillMaxWidth().height(tokens.dp(84)).card()
            .padding(horizontal = tokens.dp(20)),
        horizontalArrangement = Arrangement.spacedBy(tokens.dp(16)), verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(tokens.dp(40)).clip(CircleShape).background(Palette.s3),
            contentAlignment = Alignment.Center,
        ) {
            // The number is shown exactly as the caller passes it, with no offset added here.
            CsText("$i", size = 22, weight = FontWeight.Bold)
        }
        AppIcon(app.name, app.packageName, app.iconUrl, sizeDp = 60)
        // The 1f weight lets this column take all the width left over, which pushes the badge to
        // the row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(tokens.dp(2))) {
            // A single line keeps a long name from growing past the row's fixed 84-unit height.
            CsText(app.name, size = tokens.fsM, weight = FontWeight.SemiBold, maxLines = 1)
            Meta("v${app.versionName} · ${Fmt.mb(app.totalSize)}")
        }
        // Every status other than DONE leaves the trailing slot empty.
        if (state.status == StepStatus.DONE) {
            Row(horizontalArrangement = Arrangement.spacedBy(tokens.dp(6)), verticalAlignment = Alignment.CenterVertically) {
                Ic(Icon.Check, 26, Palette.ok)
                CsText(stringResource(R.string.setup_item_installed), size = tokens.fsS + 2,
                    weight = FontWeight.SemiBold, color = Palette.ok, maxLines = 1)
            }
        }
    }
}
