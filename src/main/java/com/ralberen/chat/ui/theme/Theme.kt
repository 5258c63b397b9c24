/*
 * Builds the app's Material 3 theme from a fixed palette. The palette feeds one light and one dark
 * color scheme. MiyuTheme picks a scheme by its darkTheme flag, which defaults to the system
 * setting, and then wraps content in MaterialTheme with that scheme and a custom type scale.
 * Primary, Accent and Danger fill the same roles in both schemes.
 */
package com.ralberen.chat.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/* ─── 颜色 ─────────────────────────────────────────────────── */
val Primary        = Color(0xFF5B6BFF)
val PrimaryDark    = Color(0xFF3D4DD6)
val Accent         = Color(0xFF8B5CF6)
val LightBg        = Color(0xFFF7F8FC)
val LightSurface   = Color(0xFFFFFFFF)
val LightBorder    = Color(0xFFE8EAF2)
val TextPrimary    = Color(0xFF1A1D2E)
val TextSecondary  = Color(0xFF8B90A8)
/**
 * These are the dark-mode counterparts of the light background, surface, border and text colors
 * above.
 */
val DarkBg         = Color(0xFF0F1119)
val DarkSurface    = Color(0xFF181B26)
val DarkBorder     = Color(0xFF262A3A)
val DarkTextPrimary     = Color(0xFFEDEFF5)
val DarkTextSecondary   = Color(0xFF7E849C)
val Danger         = Color(0xFFFF4D4F)
val Success        = Color(0xFF22C55E)
val Warning        = Color(0xFFFFA726)

/**
 * Roles not passed here, such as tertiary or secondaryContainer, keep lightColorScheme defaults.
 * surfaceVariant reuses the page background LightBg.
 */
private val LightColors = lightColorScheme(
    primary              = Primary,
    onPrimary            = Color.White,
    primaryContainer     = Color(0xFFE8EAFF),
    onPrimaryContainer   = PrimaryDark,
    secondary            = Accent,
    background           = LightBg,
    onBackground         = TextPrimary,
    surface              = LightSurface,
    onSurface            = TextPrimary,
    surfaceVariant       = LightBg,
    onSurfaceVariant     = TextSecondary,
    error                = Danger,
    outline              = LightBorder,
)

/**
 * Fills the same roles as the light scheme. Primary, onPrimary, secondary and error stay
 * identical, while containers, surfaces, text and outline switch to darker values.
 */
private val DarkColors = darkColorScheme(
    primary              = Primary,
    onPrimary            = Color.White,
    primaryContainer     = Color(0xFF232844),
    onPrimaryContainer   = Color(0xFFB8C0FF),
    secondary            = Accent,
    background           = DarkBg,
    onBackground         = DarkTextPrimary,
    surface              = DarkSurface,
    onSurface            = DarkTextPrimary,
    surfaceVariant       = Color(0xFF20242F),
    onSurfaceVariant     = DarkTextSecondary,
    error                = Danger,
    outline              = DarkBorder,
)

/**
 * Passing darkTheme overrides the system setting; for example, true applies DarkColors even on a
 * device in light mode.
 */
@Composable
fun MiyuTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // Only six text styles are overridden, and headline, display and other label styles keep
    // Material defaults.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography  = Typography(
            titleLarge   = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold),
            titleMedium  = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            bodyLarge    = TextStyle(fontSize = 16.sp),
            bodyMedium   = TextStyle(fontSize = 14.sp),
            bodySmall    = TextStyle(fontSize = 12.sp),
            labelSmall   = TextStyle(fontSize = 11.sp),
        ),
        content = content
    )
}
