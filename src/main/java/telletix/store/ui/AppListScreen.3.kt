/*
 * Builds the rows, buttons and tiles of the app list screen. RailItem draws a rail row with a
 * selection tint and an optional count badge, CsHeroAction maps a primary flag onto a CsButton
 * style, and CsBigTileGrid lays BHome items out two per row as CsBigTile cards. All sizes go
 * through the LocalTokens scale and all colours come from Palette. A tapped tile reports its
 * item's pkg string through onItem.
 */
package telletix.store.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import telletix.store.ui.components.CsText
import telletix.store.ui.components.Icon
import telletix.store.ui.components.Ic
import telletix.store.ui.theme.LocalTokens
import telletix.store.ui.theme.Palette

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
            .then(
                androidx.compose.ui.Modifier.clickable(onClick = onClick)
            )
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
                CsText(count.toString(), 22, FontWeight.Bold, Palette.accent)
            }
        }
    }
}

/**
 * When primary is true the button uses the Primary style, otherwise Ghost. Every other argument
 * goes to CsButton unchanged.
 */
@Composable
private fun CsHeroAction(
    icon: Icon,
    label: String,
    primary: Boolean,
    tag: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) = CsButton(label, onClick, modifier, style = if (primary) CsBtnStyle.Primary else CsBtnStyle.Ghost, icon = icon, tag = tag)

// ---------- big tile -----------------------------------------------------------

@Composable
private fun CsBigTileGrid(items: List<BHome>, onItem: (String) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(LocalTokens.current.dp(18))) {
        // chunked(2) splits the items into rows of two, so five items give rows of 2, 2 and 1.
        items.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(LocalTokens.current.dp(18)), modifier = Modifier.fillMaxWidth()) {
                pair.forEach { item ->
                    CsBigTile(item, Modifier.weight(1f), onClick = { onItem(item.pkg) })
                }
                // A lone last item gets a weighted Spacer next to it, so it keeps half the width
                // instead of stretching across the row.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun CsBigTile(item: BHome, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val tk = LocalTokens.current
    val sh = RoundedCornerShape(tk.dp(tk.radius))
    // Clip, background, clickable and then padding keep the rounded fill and the click area the
    // same size as the whole card.
    Column(
        modifier = modifier.clip(sh).background(Palette.s1).clickable(onClick = onClick).padding(tk.dp(20)),
        verticalArrangement = Arrangement.spacedBy(tk.dp(14)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A fixed 108 by 96 box keeps every tile the same height. It only holds the badge at its
        // top end, and the badge is drawn only when the count is positive.
        Box(modifier = Modifier.size(108.dp, 96.dp), contentAlignment = Alignment.Center) {
            if (item.badge > 0) {
                CsBadge(count = item.badge, modifier = Modifier.align(Alignment.TopEnd))
            }
        }
        // The label is centred and wraps onto at most two lines.
        CsText(item.label, tk.fsM + 4, FontWeight.SemiBold, textAlign = androidx.compose.ui.text.style.TextAlign.Center, maxLines = 2)
    }
}
