/*
 * Builds the store's modal dialogs in Compose, plus the factories that turn install jobs,
 * clear-data results and catalogue signature failures into a DialogSpec. Every dialog goes through
 * DialogShell, which draws a scrim, a tone bar, an icon disc, the title and the body, then places
 * the caller's content underneath. ErrorDialog adds an optional file line, a chunked hash
 * comparison and a countdown that dismisses itself, all driven by one Animatable. SelfUpdateDialog
 * and ClearDataDialog add a cancel/confirm row. The spec factories read strings through
 * LocalContext, so they must be called from composition, and they return null when nothing should
 * be shown.
 */
package telletix.store.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import telletix.store.R
import telletix.store.catalog.CatalogApp
import telletix.store.catalog.labelRes
import telletix.store.install.ClearResult
import telletix.store.install.InstallError
import telletix.store.install.JobKind
import telletix.store.install.JobState
import telletix.store.install.Step
import telletix.store.install.toUiText
import telletix.store.ui.components.Btn
import telletix.store.ui.components.BtnStyle
import telletix.store.ui.components.CsText
import telletix.store.ui.components.Ic
import telletix.store.ui.components.Icon
import telletix.store.ui.components.Meta
import telletix.store.ui.theme.LocalTokens
import telletix.store.ui.theme.Palette

/**
 * Total countdown length in milliseconds. It sets the tween duration and is also used to turn the
 * remaining fraction back into whole seconds.
 */
private const val COUNTDOWN_MS = 10_000

/** Error/notice dialog: tone bar, icon, title, body, optional file line and hash comparison,
 *  and a 10 s countdown ring that closes the dialog unless the user stops it. */
@Composable
fun ErrorDialog(spec: DialogSpec, onClose: () -> Unit) {
    val t = LocalTokens.current
    // Fraction of the countdown still left, from 1 at the start down to 0 at expiry; both the ring
    // and the seconds label are derived from it.
    val remaining = remember { Animatable(1f) }
    var stopped by remember { mutableStateOf(false) }

    // Run the 10 s countdown. If it's still running when it ends (not stopped by
    // the user), dismiss; if the user stops it, just keep waiting for their click.
    LaunchedEffect(stopped) {
        if (!stopped) {
            // The duration scales with the current value, so the first run lasts 1 × 10 000 ms.
            // When stopped changes, the effect is relaunched and the running coroutine is
            // cancelled, so animateTo throws out before onClose is reached. Leaving composition
            // cancels it the same way.
            remaining.animateTo(0f, tween(((remaining.value) * COUNTDOWN_MS).toInt(), easing = LinearEasing))
            onClose()
        }
    }

    // Rounds up, so a fraction of 0.42 gives 4.2 and shows 5, and 0 appears only once the
    // animation has finished. The upper bound of 10 matches COUNTDOWN_MS / 1000.
    val seconds = ceil(remaining.value * COUNTDOWN_MS / 1000f).toInt().coerceIn(0, 10)

    DialogShell(spec.tone, spec.icon, spec.title, spec.body, onClose) {
        // fileLine is a label/value pair, destructured here. The value is shown on one muted
        // monospace line.
        spec.fileLine?.let { (label, value) ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(t.dp(10))) {
                Meta(label)
                CsText(value, 22, mono = true, color = Palette.muted, maxLines = 1)
            }
        }
        spec.compare?.let { HashCompare(it) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(t.dp(t.gap))) {
            // Progress is the elapsed fraction, so CountdownRing's sweep of 360 × (1 − progress)
            // equals 360 × remaining.
            CountdownRing(progress = 1f - remaining.value, seconds = seconds, stopped = stopped)
            Row(Modifier.weight(1f), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(t.dp(8))) {
                if (stopped) {
                    // Uses the same test tag as the live number, so tests find one countdown_text
                    // node in either state.
                    Meta(stringResource(R.string.dlg_stopped), Modifier.testTag("countdown_text"))
                } else {
                    // Prefix and suffix around the live number, which is its own text node.
                    Meta(stringResource(R.string.dlg_countdown_prefix))
                    CsText(seconds.toString(), 22, FontWeight.Bold, modifier = Modifier.testTag("countdown_text"))
                    Meta(stringResource(R.string.dlg_countdown_suffix))
                }
            }
            // The stop button is shown only while the countdown runs. Setting stopped relaunches
            // the effect, which cancels the animation and freezes the ring where it is.
            if (!stopped) Btn(stringResource(R.string.dlg_stop_auto), Icon.X, BtnStyle.Secondary, "dialog_stop") { stopped = true }
            Btn(stringResource(R.string.dlg_close_now), null, BtnStyle.Ghost, "dialog_close") { onClose() }
        }
    }
}

/** Self-update confirmation before the store replaces itself. */
@Composable
fun SelfUpdateDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val t = LocalTokens.current
    // Back and Cancel both call onDismiss. Neither button removes the dialog itself; it stays on
    // screen until the caller stops composing it.
    DialogShell(Tone.Info, Icon.Refresh, stringResource(R.string.self_update_title), stringResource(R.string.self_update_message), onDismiss) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(t.dp(t.gap), Alignment.End), verticalAlignment = Alignment.Top) {
            Btn(stringResource(R.string.action_cancel), Icon.X, BtnStyle.Ghost, "dialog_cancel") { onDismiss() }
            Btn(stringResource(R.string.dlg_self_update_confirm), Icon.Refresh, BtnStyle.Primary, "dialog_confirm") { onConfirm() }
        }
    }
}

/** Confirmation before clearing an app's data. */
@Composable
fun ClearDataDialog(appName: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val t = LocalTokens.current
    // appName fills both the title and the message format strings.
    DialogShell(Tone.Warning, Icon.TriangleAlert, stringResource(R.string.clear_title, appName), stringResource(R.string.clear_message, appName), onDismiss) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(t.dp(t.gap), Alignment.End), verticalAlignment = Alignment.Top) {
            Btn(stringResource(R.string.action_cancel), Icon.X, BtnStyle.Ghost, "dialog_cancel") { onDismiss() }
            Btn(stringResource(R.string.clear_confirm), Icon.Refresh, BtnStyle.Primary, "dialog_confirm") { onConfirm() }
        }
    }
}

/** Map the outcome of a clear-data run to a result or failure dialog to show, or
 *  null for the not-installed and refused-self cases. */
@Composable
fun clearResultSpec(r: ClearResult): DialogSpec? {
    val ctx = LocalContext.current
    return when (r) {
        is ClearResult.Success -> {
            // No warnings gives the Info tone, a check icon and the plain done text. Any warnings
            // switch to the Warning tone, with the grant labels joined by joinToString's default
            // ", ".
            val clean = r.warnings.isEmpty()
            DialogSpec(
                tone = if (clean) Tone.Info else Tone.Warning,
                icon = if (clean) Icon.Check else Icon.TriangleAlert,
                title = ctx.getString(R.string.clear_done_title, r.appName),
                body = if (clean) ctx.getString(R.string.clear_done_body, r.appName)
                else ctx.getString(R.string.clear_done_warn, r.warnings.joinToString { ctx.getString(it.grant.labelRes) }),
            )
        }
        is ClearResult.Failed -> DialogSpec(Tone.Error, Icon.ShieldX, ctx.getString(R.string.clear_failed_title, r.appName), ctx.getString(R.string.clear_failed_body, r.detail))
        is ClearResult.NotInstalled, ClearResult.RefusedSelf -> null
    }
}

// ---- shared dialog shell ----------------------------------------------------

@Composable
private fun DialogShell(
    tone: Tone,
    icon: Icon,
    title: String,
    body: String,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The card's width, radius and spacing all come from the theme tokens, scaled by t.dp.
    val t = LocalTokens.current
    // Back dismisses the dialog.
    BackHandler(onBack = onDismiss)
    // Scrim swallows taps without dismissing.
    Box(
        Modifier.fillMaxSize().background(Palette.fg.copy(alpha = 0.45f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}),
        contentAlignment = Alignment.Center,
    ) {
        // The horizontal padding is applied before widthIn, so it stays outside the 1440 cap. The
        // shadow comes before clip, so the clip does not cut it off.
        Column(
            Modifier
                .testTag("dialog")
                .padding(horizontal = t.dp(40))
                .widthIn(max = t.dp(1440))
                .fillMaxWidth()
                .shadow(elevation = 24.dp, shape = RoundedCornerShape(t.dp(t.radiusCard)), ambientColor = Palette.fg.copy(alpha = 0.28f), spotColor = Palette.fg.copy(alpha = 0.28f))
                .clip(RoundedCornerShape(t.dp(t.radiusCard)))
                .background(Palette.s1),
        ) {
            // Tone bar.
            Box(Modifier.fillMaxWidth().height(t.dp(8)).background(tone.color))
            // This padding sits inside the card, below the full-width tone bar, so the bar reaches
            // the card edges.
            Column(Modifier.padding(t.dp(t.pad * 1.25f)), verticalArrangement = Arrangement.spacedBy(t.dp(t.gap))) {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(t.dp(24))) {
                    // 88-unit disc filled with the tone colour mixed into s1 by Palette.mix at
                    // 0.12, with the icon drawn in the full tone colour.
                    Box(
                        Modifier.size(t.dp(88)).clip(CircleShape).background(Palette.mix(tone.color, 0.12f, Palette.s1)),
                        contentAlignment = Alignment.Center,
                    ) { Ic(icon, 44, tone.color) }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(t.dp(8))) {
                        // The title is capped at 3 lines and the body at 6, which keeps long text
                        // from stretching the card without limit.
                        CsText(title, t.fsL, FontWeight.Bold, maxLines = 3, modifier = Modifier.testTag("dialog_title"))
                        CsText(body, 26, maxLines = 6, modifier = Modifier.testTag("dialog_body"))
                    }
                }
                // Caller content is laid out under the header and shares the column's gap spacing.
                content()
            }
        }
    }
}

/**
 * Draws one row per hash, label first. Hashes of SHA-256 length are split into 8-character boxes,
 * and every row after the first is compared box by box against the first row, which acts as the
 * expected value.
 */
@Composable
private fun HashCompare(rows: List<HashRow>) {
    val t = LocalTokens.current
    // rows must not be empty, because first() throws on an empty list.
    val expected = rows.first().hash
    Column(Modifier.testTag("hash_compare"), verticalArrangement = Arrangement.spacedBy(t.dp(8))) {
        rows.forEachIndexed { i, row ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(t.dp(16))) {
                Meta(row.label, Modifier.width(t.dp(200)), maxLines = 2)
                // A 64-character hash gives 8 chunks of 8 characters.
                val chunks = row.hash.chunked(8)
                val ref = expected.chunked(8)
                // A non-SHA-256 value can't be chunked meaningfully; render it whole.
                if (row.hash.length != 64) {
                    // A value of any other length is drawn whole in the error colour, even when it
                    // is the expected row.
                    CsText(row.hash, 22, mono = true, color = Palette.err, maxLines = 1)
                } else chunks.forEachIndexed { ci, chunk ->
                    val diff = i > 0 && chunk != ref.getOrNull(ci)
                    Box(
                        Modifier.clip(RoundedCornerShape(t.dp(8)))
                            .background(if (diff) Palette.mix(Palette.err, 0.10f, Palette.s1) else Palette.s2)
                            .padding(horizontal = t.dp(8), vertical = t.dp(6)),
                        contentAlignment = Alignment.TopStart,
                    ) { CsText(chunk, 22, mono = true, color = if (diff) Palette.err else Palette.fg, maxLines = 1) }
                }
            }
        }
    }
}

/**
 * Draws a grey full-circle track and a coloured arc for the remaining time, with the seconds
 * number centred on top.
 */
@Composable
private fun CountdownRing(progress: Float, seconds: Int, stopped: Boolean) {
    val t = LocalTokens.current
    val size = t.dp(120)
    // The stroke width scales with the theme's scale factor, like the ring size.
    val stroke = (10.dp) * t.scale
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(size)) {
            val sw = stroke.toPx()
            // Inset by half the stroke so the ring stays fully inside the bounds.
            val inset = sw / 2
            // With a 120 px canvas and a 10 px stroke, the arc box is 110 px and starts 5 px in.
            // The stroke's outer edge therefore touches 0 and 120 exactly.
            val arcSize = androidx.compose.ui.geometry.Size(this.size.width - sw, this.size.height - sw)
            drawArc(Palette.s3, 0f, 360f, false, topLeft = Offset(inset, inset), size = arcSize, style = Stroke(sw))
            val color = if (stopped) Palette.muted else Palette.accent
            // The arc starts at 12 o'clock (−90°) and sweeps clockwise. At progress 0.25 it covers
            // 270°. It turns muted once the countdown is stopped.
            drawArc(color, -90f, 360f * (1 - progress), false, topLeft = Offset(inset, inset), size = arcSize, style = Stroke(sw, cap = StrokeCap.Butt))
        }
        CsText(seconds.toString(), 40, FontWeight.Bold, align = TextAlign.Center)
    }
}

// ---- factories: map domain events to a DialogSpec ---------------------------

/** Dialog for a job: grant warnings of a finished job, or its terminal error; null when
 *  there is nothing to show (no warnings, no error, or cancelled).
 *  Needs a Context (to resolve strings), so it's composable. */
@Composable
fun jobDialogSpec(job: JobState, app: CatalogApp?): DialogSpec? {
    // Uses ctx.getString rather than stringResource, which works the same inside the joinToString
    // lambda.
    val ctx = LocalContext.current
    // A finished job with failed grants gets an informational dialog.
    if (job.step == Step.DONE) {
        if (job.warnings.isEmpty()) return null
        val body = job.warnings.joinToString("\n") {
            // One line per failed grant, holding its label and the failure detail.
            ctx.getString(R.string.warn_grant_failed, ctx.getString(it.grant.labelRes), it.detail)
        }
        return DialogSpec(Tone.Warning, Icon.TriangleAlert, ctx.getString(R.string.dlg_grant_title, job.appName), body)
    }
    val err = job.error ?: return null
    // A cancelled job and a job without an error both produce no dialog.
    if (err is InstallError.Cancelled) return null
    // Prefers the catalogue name and version, for example "Maps 2.1". Without a catalogue entry it
    // falls back to the job's app name.
    val title = app?.let { "${it.name} ${it.versionName}" } ?: job.appName
    return when (err) {
        is InstallError.ShaMismatch -> {
            val f = app?.files?.firstOrNull { it.name == err.file }
            // The index is 1-based in the body. With files a, b, c and a mismatch on b, it reads 2
            // of 3. With no app, or a file not in the list, it reads 1 of the file count, or 1 of
            // 1.
            val idx = app?.files?.indexOfFirst { it.name == err.file }?.takeIf { it >= 0 }
            DialogSpec(
                Tone.Error, Icon.ShieldX,
                ctx.getString(R.string.dlg_sha_title),
                ctx.getString(R.string.dlg_sha_body, err.file, (idx ?: 0) + 1, app?.files?.size ?: 1, title),
                fileLine = ctx.getString(R.string.dlg_file) to listOfNotNull(err.file, f?.let { Fmt.mb(it.size) }).joinToString(" · "),
                compare = listOf(
                    HashRow(ctx.getString(R.string.dlg_expected), err.expected),
                    HashRow(ctx.getString(R.string.dlg_actual_file), err.actual),
                ),
            )
        }
        is InstallError.SignerMismatch -> DialogSpec(
            Tone.Error, Icon.ShieldX,
            ctx.getString(R.string.dlg_signer_title),
            ctx.getString(R.string.dlg_signer_body, title),
            compare = listOf(HashRow(ctx.getString(R.string.dlg_expected), err.expected)) +
                err.actual.split(',').map { HashRow(ctx.getString(R.string.dlg_actual_cert), it.trim()) },
        )
        is InstallError.InstalledSignerMismatch -> DialogSpec(
            Tone.Error, Icon.ShieldX,
            ctx.getString(R.string.dlg_installed_signer_title),
            ctx.text(err.toUiText()),
            compare = listOf(HashRow(ctx.getString(R.string.dlg_expected), err.expected)) +
                err.actual.split(',').map { HashRow(ctx.getString(R.string.dlg_actual_installed), it.trim()) },
        )
        else -> DialogSpec(
            Tone.Error, Icon.ShieldX,
            if (job.kind == JobKind.UNINSTALL) ctx.getString(R.string.dlg_uninstall_failed_title, job.appName)
            else ctx.getString(R.string.dlg_install_failed_title, job.appName),
            ctx.text(err.toUiText()),
        )
    }
}

/** Dialog for a catalogue that failed its signature check. Composable (needs Context). */
@Composable
fun catalogDialogSpec(): DialogSpec {
    val ctx = LocalContext.current
    // Fixed content with no inputs; only the strings come from the context.
    return DialogSpec(
        Tone.Error, Icon.ShieldX,
        ctx.getString(R.string.dlg_catalog_title),
        ctx.getString(R.string.err_catalog_signature),
    )
}
