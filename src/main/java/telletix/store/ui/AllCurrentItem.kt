/*
 * Draws one row of the all-installed list from an index into a shared item list, with sizes scaled
 * through the Tokens helpers. Every entry is cast to AppItem, so the list must hold only AppItem
 * values. The row splits its width by weight 1 : 0.25 : 0.25, so the icon-and-name block gets two
 * thirds of what spacing leaves and each version column gets a sixth.
 */
package telletix.store.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import telletix.store.catalog.AppItem
import telletix.store.ui.components.AppIcon
import telletix.store.ui.components.CsText
import telletix.store.ui.theme.Palette
import telletix.store.ui.theme.Tokens

class AllCurrentItem(private val items: List<Any?>, private val t: Tokens) {

    /** One row of the all-installed list: icon and name, installed version name, and the
     *  installed version code in muted text. */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {

        // A non-AppItem entry throws ClassCastException, and an out-of-range index throws
        // IndexOutOfBoundsException.
        val item = items[index] as AppItem

        // Tags the row with its package name, for example irow_com.example.app, so UI tests can
        // find it.
        Row(
            Modifier.testTag("irow_${item.app.packageName}").fillMaxWidth().height(t.dp(104))
                .border(BorderStroke(1.dp, Palette.edge)).padding(horizontal = t.dp(t.pad)),
            horizontalArrangement = Arrangement.spacedBy(t.dp(t.gap)),
            verticalAlignment = Alignment.CenterVertically
        ) {

            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(t.dp(t.gap)),
                verticalAlignment = Alignment.CenterVertically
            ) {

                AppIcon(item.app.name, item.app.packageName, item.app.iconUrl, 64)

                CsText(item.app.name, t.fsL - 2, FontWeight.SemiBold, maxLines = 1)

            }

            // Without installed info the label reads v?.
            CsText(
                "v${item.installed?.versionName ?: "?"}",
                28, FontWeight.Medium, maxLines = 1,
                modifier = Modifier.weight(.25f)
            )

            // A null installed value prints the text "null", because toString on a nullable Int
            // returns that string.
            CsText(
                item.installed?.versionCode.toString(),
                28, color = Palette.muted, mono = true, maxLines = 1,
                modifier = Modifier.weight(.25f)
            )

        }

    }

}
