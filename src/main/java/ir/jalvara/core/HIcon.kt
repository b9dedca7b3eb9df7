/*
 * Renders the bundled SVG icons through Coil's AsyncImage using asset URIs, and adds helpers that
 * open email and web links with intents. HIcon checks each name against a listing of the icons
 * folder, read once and kept in a file-level variable, and swaps unknown names for "square".
 * openLink only accepts a URL after safeUrl has trimmed it and checked its scheme. Both helpers
 * ignore any failure to start an activity.
 */
package ir.jalvara.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

// ================= Icon — direct SVG render from assets/icons ============
// Colour via Coil ColorFilter.tint; names missing from assets/icons fall
// back to "square".
private var iconNames: Set<String>? = null

// Names of the bundled icons (without ".svg"), listed once and cached.
private fun icons(context: Context): Set<String> =
    iconNames ?: (context.assets.list("icons") ?: emptyArray())
        .map { it.removeSuffix(".svg") }
        .toSet()
        .also { iconNames = it }

/**
 * Draws one asset icon, tinted with one colour and optionally mirrored.
 */
@Composable
fun HIcon(
    name: String,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
    tint: Color = LocalContentColor.current,
    flip: Boolean = false,
    contentDescription: String? = null,
) {
    val ctx = LocalContext.current
    // For example, a name not in the listing loads icons/square.svg.
    val model = "file:///android_asset/icons/${if (name in icons(ctx)) name else "square"}.svg"
    // Tint keeps each pixel's alpha and replaces its colour, so multicolour SVGs come out in a
    // single colour.
    val filter = ColorFilter.tint(tint)
    AsyncImage(
        model = model,
        contentDescription = contentDescription,
        modifier = modifier
            .size(size)
            .then(if (flip) Modifier.scale(-1f, 1f) else Modifier),
        colorFilter = filter,
    )
}

// Quick-tile glyph from assets/icons/hamechi/tile; name is the *.svg filename
// without the extension.
@Composable
fun HTile(name: String, modifier: Modifier = Modifier, size: Dp = 44.dp) {
    // Unlike HIcon, this does not check that the name exists and applies no colour filter.
    AsyncImage(
        model = "file:///android_asset/icons/hamechi/tile/$name.svg",
        contentDescription = null,
        modifier = modifier.size(size),
    )
}

// Trimmed url if it is http(s), otherwise null.
fun safeUrl(url: String?): String? {
    val s = url?.trim() ?: return null
    if (!s.startsWith("http://", ignoreCase = true) && !s.startsWith("https://", ignoreCase = true)) {
        return null
    }
    return s
}

fun openEmail(context: Context, address: String) {
    // Without NEW_TASK, starting an activity from a non-Activity context throws. runCatching also
    // absorbs the error raised when no app handles the intent.
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

fun openLink(context: Context, url: String?) {
    val s = safeUrl(url) ?: return
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(s))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
