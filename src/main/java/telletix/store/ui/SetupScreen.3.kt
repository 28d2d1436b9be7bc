/*
 * Draws the setup progress bar as one row of four stages, each a circle with its label, joined by
 * bars. The caller's step index alone decides each stage's state and colours, so there is no other
 * state to manage.
 */
package telletix.store.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import telletix.store.R
import telletix.store.ui.components.CsText
import telletix.store.ui.components.Ic
import telletix.store.ui.components.Icon
import telletix.store.ui.theme.LocalTokens
import telletix.store.ui.theme.Palette

/**
 * Stages with an index below step count as done, the stage at step is current, and later stages
 * are pending; a step of 4 or more marks all four done, and a negative step marks none current.
 */
@Composable
private fun Stepper(step: Int) {
    val t = LocalTokens.current
    val names = listOf(
        R.string.setup_stage_wifi,
        R.string.setup_stage_install,
        R.string.setup_stage_opt,
        R.string.setup_stage_done,
    )
    Row(
        Modifier.fillMaxWidth().testTag("stepper"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // For example, with step = 2, stages 0 and 1 are done, stage 2 is current and stage 3 is
        // pending.
        names.forEachIndexed { i, label ->
            val done = i < step
            val current = i == step
            Row(
                horizontalArrangement = Arrangement.spacedBy(t.dp(10)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(t.dp(40)).clip(CircleShape).background(
                        when {
                            done -> Palette.ok
                            current -> Palette.accent
                            else -> Palette.s3
                        },
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Done stages swap their number for a check icon, so the number i + 1 only
                    // shows on current and pending stages.
                    if (done) {
                        Ic(Icon.Check, size = 24, tint = Color.White)
                    } else {
                        CsText(
                            "${i + 1}",
                            s = 22,
                            weight = FontWeight.W700,
                            color = if (current) Color.White else Palette.fg,
                        )
                    }
                }
                // Only pending stages get the muted label; done and current labels stay in the
                // foreground colour.
                CsText(
                    stringResource(label),
                    s = t.fsM,
                    weight = FontWeight.W600,
                    color = if (!current && !done) Palette.muted else Palette.fg,
                    maxLines = 1,
                )
            }
            // Connector bar between this stage and the next one
            if (i < names.lastIndex) {
                // Each bar takes weight 1f, so the three bars split the width left over after the
                // stages evenly, and a bar turns ok-coloured once the stage on its left is done.
                Box(
                    Modifier.weight(1f)
                        .padding(horizontal = t.dp(16))
                        .height(t.dp(4))
                        .clip(CircleShape)
                        .background(if (done) Palette.ok else Palette.s3),
                )
            }
        }
    }
}
