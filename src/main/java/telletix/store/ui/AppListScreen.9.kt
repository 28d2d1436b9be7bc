/*
 * Shared pieces for the app list: a thin rounded progress bar, the version text for an AppItem
 * chosen by its state, and mappings from AppState to a chip kind and a status string resource. Bar
 * reads LocalTokens and versionLine reads string resources, so both must run inside composition.
 */
package telletix.store.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import telletix.store.R
import telletix.store.catalog.AppItem
import telletix.store.catalog.AppState
import telletix.store.ui.components.ChipKind
import telletix.store.ui.theme.LocalTokens
import telletix.store.ui.theme.Palette

/** Barra fina com preenchimento fracionário (fração limitada a 0..1). */
@Composable
fun Bar(fraction: Float, heightDp: Int, fill: Color = Palette.accent) {
    val t = LocalTokens.current
    Spacer(
        Modifier
            .fillMaxWidth()
            .height(t.dp(heightDp))
            .clip(RoundedCornerShape(t.dp(heightDp)))
            .background(Palette.s3)
            .drawBehind {
                // The fill is drawn behind over the s3 track: its width is the full width times
                // the clamped fraction, so on a 200 px bar 0.25 gives 50 px and 1.4 gives 200 px.
                // The corner radius is half the height, which rounds the ends.
                drawRoundRect(
                    fill,
                    size = Size(size.width * fraction.coerceIn(0f, 1f), size.height),
                    cornerRadius = CornerRadius(size.height / 2),
                )
            },
    )
}

/** Linha de versão. Quando há uma atualização e a versão instalada é conhecida,
 *  mostra "atual → nova"; senão, só a versão do catálogo. */
@Composable
fun versionLine(item: AppItem): String {
    val app = item.app
    // Both string forms end with the same total size, formatted once here.
    val total = Fmt.mb(app.totalSize)
    val installed = item.installed?.versionName
    return if (item.state == AppState.UPDATE_AVAILABLE && installed != null) {
        stringResource(R.string.version_arrow, installed, app.versionName, total)
    } else {
        stringResource(R.string.version_plain, app.versionName, total)
    }
}

/**
 * This when is an expression, so it must cover every AppState. A new state will not compile until
 * it is mapped here and in labelRes.
 */
fun AppState.chipKind() = when (this) {
    AppState.UPDATE_AVAILABLE -> ChipKind.Update
    AppState.INSTALLED -> ChipKind.Installed
    AppState.NOT_INSTALLED -> ChipKind.New
}

fun AppState.labelRes() = when (this) {
    AppState.UPDATE_AVAILABLE -> R.string.status_update
    AppState.INSTALLED -> R.string.status_installed
    AppState.NOT_INSTALLED -> R.string.status_new
}
