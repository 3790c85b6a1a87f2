/*
 * Defines the app's colour palette, a Vazirmatn-based typography and a light Material 3 theme that
 * wraps screen content. RahadataTheme feeds the palette into lightColorScheme and the derived
 * Typography into MaterialTheme, then forces right-to-left layout for everything inside it.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import com.dorsanex.rahadata.R

// Palette
val Navy       = Color(0xFF052A62)
val Navy2      = Color(0xFF0C3A7E)
/**
 * Teal has no role in the colour scheme; only TealDark is used there, as the secondary colour.
 */
val Teal       = Color(0xFF00C6C3)
val TealDark   = Color(0xFF00A9A6)
val Bg         = Color(0xFFF8FAFC)
val Line       = Color(0xFFE2E8F0)
val Muted      = Color(0xFF64748B)
val Ink        = Color(0xFF0F172A)
/**
 * NoteBg, NoteText, Green and Amber have no scheme role, so screens reach them only by direct
 * reference.
 */
val NoteBg     = Color(0xFFFFFBEB)
val NoteText   = Color(0xFF92400E)
val Green      = Color(0xFF059669)
val Red        = Color(0xFFDC2626)
val Amber      = Color(0xFFD97706)

// Bundled Farsi font.
val Vazir = FontFamily(
    Font(R.font.vazirmatn_regular, FontWeight.Normal),
    Font(R.font.vazirmatn_medium,  FontWeight.Medium),
    Font(R.font.vazirmatn_bold,    FontWeight.Bold),
)

/**
 * Starting from the default Typography keeps each style's size, line height and spacing, changing
 * only the font family.
 */
private val base = Typography()
/**
 * Vazir must stay declared above this property, because top-level properties in one file
 * initialise in order. Only titleLarge and titleMedium are forced to Bold.
 */
private val type = Typography(
    displayLarge  = base.displayLarge.applyVazir(),
    displayMedium = base.displayMedium.applyVazir(),
    displaySmall  = base.displaySmall.applyVazir(),
    headlineLarge = base.headlineLarge.applyVazir(),
    headlineMedium= base.headlineMedium.applyVazir(),
    headlineSmall = base.headlineSmall.applyVazir(),
    titleLarge    = base.titleLarge.applyVazir().copy(fontWeight = FontWeight.Bold),
    titleMedium   = base.titleMedium.applyVazir().copy(fontWeight = FontWeight.Bold),
    titleSmall    = base.titleSmall.applyVazir(),
    bodyLarge     = base.bodyLarge.applyVazir(),
    bodyMedium    = base.bodyMedium.applyVazir(),
    bodySmall     = base.bodySmall.applyVazir(),
    labelLarge    = base.labelLarge.applyVazir(),
    labelMedium   = base.labelMedium.applyVazir(),
    labelSmall    = base.labelSmall.applyVazir(),
)

/**
 * copy changes only fontFamily and keeps every other attribute of the receiver.
 */
private fun TextStyle.applyVazir() = copy(fontFamily = Vazir)

@Composable
fun RahadataTheme(content: @Composable () -> Unit) {
    // Roles not set here, such as onBackground and onSurface, keep lightColorScheme's defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Navy, onPrimary = Color.White,
            primaryContainer = Color(0xFFEEF3FB), onPrimaryContainer = Navy,
            secondary = TealDark, secondaryContainer = Color(0xFFD9F8F7),
            onSecondaryContainer = Color(0xFF014D4C),
            background = Bg, surface = Color.White,
            surfaceVariant = Color(0xFFF1F5F9), onSurfaceVariant = Muted,
            error = Red, outline = Line, outlineVariant = Line,
        ),
        typography = type,
    ) {
        // Lay out all content right-to-left.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) { content() }
    }
}
