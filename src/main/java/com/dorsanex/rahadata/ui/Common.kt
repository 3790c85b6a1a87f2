/*
 * Shared Compose building blocks for the app's screens: avatars with a seeded fallback colour and
 * an optional presence dot, small tags, colour lookups keyed by channel and priority strings,
 * empty and loading placeholders, a single-select scrolling chip row, bordered section cards,
 * detail rows and quick actions. Two plain Context helpers show toasts and open URIs. The
 * composables hold no state of their own: callers pass in the selected value and the click
 * lambdas, and get changes back through those lambdas. The only remembered state is the scroll
 * position inside horizontalScrollCompat.
 */
package com.dorsanex.rahadata.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dorsanex.rahadata.data.Api
import com.dorsanex.rahadata.data.Fmt

/** Deterministic avatar colours, picked by seed. */
private val palette = listOf(
    0xFF0EA5E9L, 0xFF10B981L, 0xFFF59E0BL, 0xFF8B5CF6L,
    0xFFEF4444L, 0xFF14B8A6L, 0xFFEC4899L, 0xFF6366F1L,
).map { Color(it) }

/**
 * When url is set, draws the image loaded from Api.abs(url); otherwise draws a circle filled by
 * seed with Fmt.initials(name) in white. The seed defaults to the name's hash, so the same name
 * always gets the same colour, and a null name falls back to seed 0.
 */
@Composable
fun Avatar(
    name: String?,
    url: String? = null,
    size: Dp = 40.dp,
    seed: Int = name?.hashCode() ?: 0,
    online: Boolean? = null,
) {
    Box {
        if (url != null) {
            AsyncImage(
                model = Api.abs(url),
                contentDescription = null,
                modifier = Modifier.size(size).clip(CircleShape),
            )
        } else {
            // Math.floorMod keeps the index in 0..7 even for negative hash codes: a seed of -3
            // gives floorMod(-3, 8) = 5, whereas -3 % 8 would give -3 and the list lookup would
            // throw.
            Box(
                modifier = Modifier
                    .size(size)
                    .clip(CircleShape)
                    .background(palette[Math.floorMod(seed, palette.size)]),
                contentAlignment = Alignment.Center,
            ) {
                // The text size scales with the circle, so a 40.dp avatar gets 40 × 0.36 = 14.4sp
                // initials.
                Text(
                    Fmt.initials(name),
                    color = Color.White,
                    fontSize = (size.value * 0.36f).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // A null online hides the dot entirely, while true and false choose between Green and a
        // fixed fallback colour.
        if (online != null) {
            // Clipping and filling white, padding 1.5.dp, then clipping and filling again leaves
            // the status colour inside a thin white ring. A 40.dp avatar gets a dot about 40 / 3.6
            // ≈ 11.1.dp across, placed at the bottom start, which follows the layout direction.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .size(size / 3.6f)
                    .clip(CircleShape)
                    .background(Color.White)
                    .padding(1.5.dp)
                    .clip(CircleShape)
                    .background(if (online) Green else Color(0xFF94A3B8L)),
            )
        }
    }
}

@Composable
fun Tag(
    text: String,
    background: Color = Color(0xFFF1F5F9),
    color: Color = Muted,
) {
    // Clip comes before background so the fill is rounded, and padding comes after background so
    // the text sits inset inside the pill.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(background)
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = color,
        fontSize = 11.sp,
    )
}

/**
 * Returns a (background, foreground) pair for a channel name. Matching is exact and
 * case-sensitive, and null or any unknown channel gets the neutral pair with Muted text.
 */
fun channelColors(ch: String?): Pair<Color, Color> =
    when (ch) {
        "WebWidget" -> Color(0xFFE0F2FEL) to Color(0xFF0369A1L)
        "Email" -> Color(0xFFEDE9FEL) to Color(0xFF6D28D9L)
        "Sms" -> Color(0xFFFEE2E2L) to Color(0xFFB91C1CL)
        "Bale" -> Color(0xFFDCFCE7L) to Color(0xFF15803DL)
        "Voice" -> Color(0xFFFEF3C7L) to Color(0xFFB45309L)
        else -> Color(0xFFF1F5F9L) to Muted
    }

/**
 * Only the exact strings Urgent, High and Medium get distinct colours; null or any other value
 * falls back to Muted.
 */
fun priorityColor(p: String?): Color = when (p) {
    "Urgent" -> Red
    "High" -> Amber
    "Medium" -> Color(0xFF0EA5E9L)
    else -> Muted
}

/** A centred empty-state placeholder. */
@Composable
fun Empty(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, modifier = Modifier.size(56.dp), tint = Color(0xFFCBD5E1))
        Spacer(Modifier.height(12.dp))
        Text(title, color = Ink, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleSmall)
        // When subtitle is null, the line is left out entirely rather than rendered blank.
        if (subtitle != null) {
            Text(
                subtitle,
                modifier = Modifier.padding(top = 4.dp),
                color = Muted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
fun Loading() {
    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Navy, strokeWidth = 3.dp)
    }
}

/** A pill-style single-select chip row. */
@Composable
fun FilterChipRow(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The row scrolls sideways, so long option lists never wrap. Each chip reports its value, not
    // its label, to onSelect. A chip shows as selected only when its value equals selected, so
    // duplicate values highlight together and an unmatched selected highlights none.
    Row(
        modifier = modifier.horizontalScrollCompat(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        options.forEach { (value, label) ->
            FilterChip(
                selected = value == selected,
                onClick = { onSelect(value) },
                label = { Text(label, fontSize = 13.sp) },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = Navy,
                    selectedLabelColor = Color.White,
                ),
            )
        }
    }
}

/**
 * Wraps horizontalScroll around a remembered ScrollState, so it must be called during composition.
 * The scroll position survives recomposition at that call site.
 */
@Composable
fun Modifier.horizontalScrollCompat(): Modifier =
    this.then(Modifier.horizontalScroll(rememberScrollState()))

/** A bordered "section" card container. */
@Composable
fun SectionCard(
    title: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clip comes before background and border so both follow the 16.dp corners, and padding comes
    // last so the title and content stay inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .border(1.dp, Line, RoundedCornerShape(16.dp))
            .padding(16.dp),
    ) {
        if (title != null) Text(title, color = Muted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
        content()
    }
}

/** Lays out its content left-to-right inside the RTL screens (emails, numbers, links). */
@Composable
fun Ltr(content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr, content = content)

/** One tappable label/value row of a details card. */
@Composable
fun InfoRow(icon: ImageVector, label: String, value: String, color: Color = Ink, onClick: () -> Unit) {
    // The whole row is the click target. The label takes the remaining width through weight(1f),
    // which pushes the value to the end edge; in a right-to-left layout that edge is the left.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = Muted, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Text(label, color = Muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = color, fontSize = 14.sp)
    }
}

/** A round icon button with its label underneath. */
@Composable
fun QuickAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    Column(
        Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label is also passed as the icon's content description, so accessibility services
        // announce it, while the text below repeats it visually.
        Box(Modifier.size(44.dp).clip(CircleShape).background(Color(0xFFEEF3FB)), contentAlignment = Alignment.Center) {
            Icon(icon, label, tint = Navy)
        }
        Text(label, fontSize = 12.sp, color = Ink, modifier = Modifier.padding(top = 4.dp))
    }
}

/** Show a short toast. */
fun toast(c: Context, text: String) = Toast.makeText(c, text, Toast.LENGTH_SHORT).show()

/** Open an external URI; toast on failure. */
fun open(c: Context, uri: String): Result<Unit> =
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity Context. runCatching turns
        // any thrown exception, such as no app handling the URI, into a failed Result. That
        // failure shows the toast and is still returned so callers can react.
        c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure { toast(c, "برنامه\u200cای برای باز کردن این مورد پیدا نشد") }
