/*
 * Shared Compose building blocks for the store screens: text, buttons, status chips, a card
 * modifier, and app icons with state badges. All sizes pass through the `LocalTokens` object, so
 * every piece scales together, and colors come from `Palette`. `AppIcon` resolves its image in
 * priority order: a drawable bundled for the package, then a bitmap fetched through the suspend
 * loader in `LocalIconLoader`, then a colored tile showing the name's initial. An optional
 * `StateBadge` overlaps its bottom-end corner.
 */
package telletix.store.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.BorderStroke
import java.util.Locale
import telletix.store.R
import telletix.store.catalog.AppState
import telletix.store.ui.theme.Palette
import telletix.store.ui.theme.LocalTokens

/**
 * The default value is a loader that always returns null, so without a provider higher in the tree
 * only bundled icons and initial tiles appear; `AppIcon` calls the loader from a `produceState`
 * coroutine.
 */
val LocalIconLoader = compositionLocalOf<suspend (String) -> ImageBitmap?> { { null } }

/**
 * Sizes are plain numbers turned into text units by `t.sp`, and line height is always 1.3 times
 * the size, so size 26 gives `t.sp(33.8f)`. A null `letterSpacing` becomes 0, and text past
 * `maxLines` is always ellipsized.
 */
@Composable
fun CsText(
    text: String,
    size: Int = 26,
    weight: FontWeight = FontWeight.Normal,
    color: Color = Palette.fg,
    mono: Boolean = false,
    maxLines: Int = Int.MAX_VALUE,
    modifier: Modifier = Modifier,
    align: TextAlign? = null,
    letterSpacing: Float? = null,
) {
    val t = LocalTokens.current
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = t.sp(size),
        fontWeight = weight,
        fontFamily = if (mono) FontFamily.Monospace else null,
        letterSpacing = t.sp(letterSpacing ?: 0f),
        textAlign = align,
        lineHeight = t.sp((size * 1.3f)),
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Secondary text at size 22 in the muted color, limited to one line unless the caller passes more.
 */
@Composable
fun Meta(text: String, modifier: Modifier = Modifier, mono: Boolean = false, maxLines: Int = 1, color: Color = Palette.muted) =
    CsText(text, size = 22, color = color, mono = mono, maxLines = maxLines, modifier = modifier)

// Generic button; the tag is applied via Modifier.testTag.
@Composable
fun Btn(
    label: String,
    icon: Icon?,
    style: BtnStyle,
    tag: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val t = LocalTokens.current
    // `Ghost` draws no fill and instead gets a 2-unit `line2` border further down, so it still
    // shows an outline.
    val (bg, fg) = when (style) {
        BtnStyle.Primary -> Palette.accent to Palette.onAccent
        BtnStyle.Secondary -> Palette.s3 to Palette.fg
        BtnStyle.Ghost -> Color.Transparent to Palette.fg
    }
    val shape = RoundedCornerShape(t.dp(t.radius))
    // Order matters here. `testTag` comes first so it tags the whole row. `clip` precedes
    // `background` and `clickable` so the fill and the press feedback follow the rounded shape.
    // `padding` comes last, so it sits inside the clickable area. Height is fixed to `t.tap` and
    // width is at least `t.tap`. A disabled button fades to 0.45 alpha and also stops taking
    // clicks.
    Row(
        modifier = modifier
            .testTag(tag)
            .alpha(if (enabled) 1f else 0.45f)
            .height(t.dp(t.tap))
            .defaultMinSize(minWidth = t.dp(t.tap))
            .clip(shape)
            .background(bg)
            .then(if (style == BtnStyle.Ghost) Modifier.border(BorderStroke(t.dp(2), Palette.line2), shape) else Modifier)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = t.dp(t.tap * 0.32f)),
        horizontalArrangement = Arrangement.spacedBy(t.dp(14), Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When an icon is given, it uses the same foreground color as the label and sits 14 units
        // from it.
        if (icon != null) Ic(icon, size = 30, color = fg)
        CsText(label, size = 26, weight = FontWeight.SemiBold, color = fg, maxLines = 1)
    }
}

@Composable
fun StatusChip(kind: ChipKind, label: String) {
    val t = LocalTokens.current
    // `Update` and `Installed` get a background built with `Palette.mix` from their own color at
    // 0.14 and `s1`. `New` uses the plain `s3` surface.
    val (fg, bg, icon) = when (kind) {
        ChipKind.New -> Triple(Palette.fg, Palette.s3, Icon.Download)
        ChipKind.Update -> Triple(Palette.accent, Palette.mix(Palette.accent, 0.14f, Palette.s1), Icon.Refresh)
        ChipKind.Installed -> Triple(Palette.ok, Palette.mix(Palette.ok, 0.14f, Palette.s1), Icon.Check)
    }
    Row(
        modifier = Modifier
            .height(t.dp(42.9f))
            .clip(RoundedCornerShape(t.dp(t.radius)))
            .background(bg)
            .padding(horizontal = t.dp(18)),
        horizontalArrangement = Arrangement.spacedBy(t.dp(10)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ic(icon, 24, color = fg)
        CsText(label, size = 22, weight = FontWeight.SemiBold, color = fg, maxLines = 1)
    }
}

/**
 * A composable extension because it reads `LocalTokens`. A selected card gets an `s2` fill and a
 * dashed outline drawn behind the content, with dashes of 8 and gaps of 6 scaled by density and a
 * stroke one density unit wide. An unselected card gets a shadow with `clip = false` placed before
 * `clip`, so the shadow is not cut off, then an `s1` fill and a 1dp `edge` border.
 */
@Composable
fun Modifier.card(selected: Boolean = false): Modifier {
    val t = LocalTokens.current
    val shape = RoundedCornerShape(t.dp(t.radiusCard))
    return if (selected) {
        clip(shape).background(Palette.s2).drawBehind {
            val dash = PathEffect.dashPathEffect(floatArrayOf(8f * density, 6f * density))
            drawRoundRect(
                color = Palette.line2,
                style = Stroke(width = density, pathEffect = dash),
                cornerRadius = CornerRadius(t.dp(t.radiusCard).toPx()),
            )
        }
    } else {
        this
            .shadow(elevation = 2.dp, shape = shape, ambientColor = Palette.fg.copy(alpha = 0.10f), spotColor = Palette.fg.copy(alpha = 0.10f), clip = false)
            .clip(shape)
            .background(Palette.s1)
            .border(BorderStroke(1.dp, Palette.edge), shape)
    }
}

// Bundled drawable icons for well-known packages.
private fun bundledIcon(pkg: String): Int? = when (pkg) {
    "com.google.android.youtube",
    "app.revanced.android.youtube",
    "app.morphe.android.youtube" -> R.drawable.ic_app_youtube
    "app.revanced.android.apps.youtube.music",
    "com.google.android.apps.youtube.music",
    "app.morphe.android.apps.youtube.music" -> R.drawable.ic_app_ytmusic
    "com.waze" -> R.drawable.ic_app_waze
    "telletix.home" -> R.drawable.ic_app_mioconnect
    "com.google.android.gms", "app.revanced.android.gms" -> R.drawable.ic_app_microg
    else -> null
}

@Composable
fun AppIcon(
    name: String,
    packageName: String,
    iconUrl: String?,
    size: Int = 96,
    testTag: String? = null,
    badge: AppState? = null,
) {
    val t = LocalTokens.current
    val loader = LocalIconLoader.current
    val bundled = bundledIcon(packageName)
    // Keyed on `iconUrl` and `bundled`, so the load restarts when either changes. It starts at
    // null, so the initial tile shows until loading finishes. The loader is never called when
    // there is no URL or a bundled drawable exists.
    val bmp by produceState<ImageBitmap?>(null, iconUrl, bundled) {
        value = if (iconUrl == null || bundled != null) null else loader(iconUrl)
    }
    // Corner radius is 22% of the size, so the default 96 gives `t.dp(21.12f)`.
    val shape = RoundedCornerShape(t.dp(0.22f * size))
    // Kotlin's `%` keeps the sign of a negative hash, so a negative index is shifted up. With a
    // hash of -7 and 5 hues, -2 becomes 3. The same package name always gets the same hue.
    val hue = Palette.hues[packageName.hashCode().let { (it % Palette.hues.size).let { i -> if (i < 0) i + Palette.hues.size else i } }]
    // The test tag goes on the image only, not on the outer box or the badge.
    val imgMod = Modifier.size(t.dp(size)).clip(shape)
        .let { if (testTag != null) it.testTag(testTag) else it }
    Box(Modifier.size(t.dp(size)), contentAlignment = Alignment.TopStart) {
        when {
            bundled != null -> Image(
                painter = painterResource(bundled), contentDescription = name,
                modifier = imgMod, contentScale = ContentScale.Fit,
            )
            // `bmp` is a delegated property and cannot be smart-cast, hence `!!`. The `s1` fill
            // shows through transparent pixels.
            bmp != null -> Image(
                bitmap = bmp!!, contentDescription = name,
                modifier = imgMod.background(Palette.s1),
                contentScale = ContentScale.Fit,
            )
            else -> Box(
                imgMod.background(Palette.mix(hue, 0.78f, Palette.fg)),
                contentAlignment = Alignment.Center,
            ) {
                // `Locale.ROOT` keeps the uppercasing independent of the device locale. A blank
                // name shows "?". Text is 42% of the icon size, so 96 gives 40.
                val initial = name.trim().take(1).uppercase(Locale.ROOT)
                CsText(
                    if (initial.isEmpty()) "?" else initial,
                    size = (size * 0.42f).toInt(),
                    weight = FontWeight.Bold,
                    color = Color.White,
                )
            }
        }
        // The badge is 38% of the icon size, so 96 gives 36, and it is anchored to the bottom-end
        // corner.
        if (badge != null) {
            StateBadge(badge, size = (size * 0.38f).toInt(), modifier = Modifier.align(Alignment.BottomEnd))
        }
    }
}

@Composable
fun StateBadge(state: AppState, size: Int, modifier: Modifier = Modifier) {
    // The offset pushes the circle 18% of its own size right and down, past the parent's corner. A
    // size of 36 shifts it by `t.dp(6.48f)`. The 3-unit `s1` ring separates it from the icon
    // underneath, and the glyph inside is 55% of the badge size.
    val t = LocalTokens.current
    // This `when` is an expression with no `else` branch, so every `AppState` value needs a branch
    // here.
    val (bg, icon) = when (state) {
        AppState.UPDATE_AVAILABLE -> Palette.accent to Icon.ArrowUp
        AppState.INSTALLED -> Palette.ok to Icon.Check
        AppState.NOT_INSTALLED -> Palette.muted to Icon.ArrowDown
    }
    Box(
        modifier = modifier
            .offset(t.dp(0.18f * size), t.dp(0.18f * size))
            .size(t.dp(size))
            .clip(CircleShape)
            .background(bg)
            .border(BorderStroke(t.dp(3), Palette.s1), CircleShape),
        contentAlignment = Alignment.Center,
    ) { Ic(icon, size = (size * 0.55f).toInt(), color = Color.White) }
}
