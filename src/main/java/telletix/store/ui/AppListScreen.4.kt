/*
 * Draws a featured card for one catalog app: a badge row, a large icon, the name and package, a
 * description and an action strip pinned to the bottom. HeroCard wraps its content in the heroCard
 * modifier, which clips and tints the card. Tapping anywhere on the card writes the package name
 * into ui.selected, which is how a selection reaches StoreUi. All sizes come from LocalTokens, and
 * Strip gets the same item, job state and ui.
 */
package telletix.store.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import telletix.store.R
import telletix.store.catalog.AppItem
import telletix.store.install.JobState
import telletix.store.ui.components.AppIcon
import telletix.store.ui.components.CsText
import telletix.store.ui.components.Icon
import telletix.store.ui.components.Ic
import telletix.store.ui.components.Meta
import telletix.store.ui.theme.Palette
import telletix.store.ui.theme.LocalTokens

/**
 * The job state may be null and is passed on to Strip unchanged, while the icon is driven by
 * item.state instead.
 */
@Composable
private fun HeroCard(
    item: AppItem,
    state: JobState?,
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
        AppIcon(app.name, app.packageName, app.iconUrl, 120, state = item.state)
        Column(verticalArrangement = Arrangement.spacedBy(t.dp(6))) {
            CsText(app.name, t.fsXl, FontWeight.Bold, maxLines = 1, letterSpacing = -0.3f)
            Meta(app.packageName, mono = true)
        }
        // Falls back to a generic text when the catalog entry has no description.
        CsText(app.description ?: stringResource(R.string.hero_desc), t.fsM, maxLines = 3)
        // The weighted spacer takes the column's leftover height, so Strip sits at the card's
        // bottom edge when the card is taller than its content.
        Spacer(Modifier.weight(1f))
        Strip(item, state, ui, Modifier.fillMaxWidth())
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
