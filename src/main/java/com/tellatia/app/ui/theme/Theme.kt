/*
 * Builds the app's Material 3 theme from one accent hex and a dark flag, plus helpers that pick
 * colors by that flag. TellatiaTheme turns the hex into a dark or light color scheme and publishes
 * the flag through LocalTellatiaDarkTheme around MaterialTheme. TellatiaBackground,
 * tellatiaPanelColor and tellatiaSelectedChipColor read that local, so they follow the theme's
 * darkTheme argument only when called inside TellatiaTheme. The background lays an accent-tinted
 * three-stop gradient over a solid base.
 */
package com.tellatia.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import com.tellatia.app.domain.AppConstants

/**
 * Defaults to dark when no TellatiaTheme is above the caller, so panel and chip colors read the dark
 * variants outside the theme.
 */
val LocalTellatiaDarkTheme = staticCompositionLocalOf { true }

/**
 * The middle stop blends the accent into the mid tone: 0.28 means 28% of the way from charcoalMid
 * toward the accent in dark mode, against a softer 18% toward paperMid in light mode. With no
 * start or end given, the gradient runs diagonally across the drawn bounds.
 */
fun tellatiaBackgroundBrush(accentHex: String, darkTheme: Boolean): Brush {
    val accent = Color.fromHex(accentHex)
    return if (darkTheme) {
        Brush.linearGradient(listOf(TellatiaColors.charcoal, lerp(TellatiaColors.charcoalMid, accent, 0.28f), TellatiaColors.charcoalMid))
    } else {
        Brush.linearGradient(listOf(TellatiaColors.paper, lerp(TellatiaColors.paperMid, accent, 0.18f), TellatiaColors.paperMid))
    }
}

/**
 * The accent fills the primary, secondary, tertiary and inversePrimary slots. Only
 * primaryContainer mixes it, 35% toward the accent from charcoalLift. The other slots are fixed,
 * so a change of accent leaves surfaces and outlines as they are.
 */
private fun darkScheme(accent: Color) = darkColorScheme(
    primary = accent,
    onPrimary = Color.White,
    primaryContainer = lerp(TellatiaColors.charcoalLift, accent, 0.35f),
    onPrimaryContainer = TellatiaColors.onSurfaceDark,
    inversePrimary = accent,
    secondary = accent,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFF3A3230),
    onSecondaryContainer = TellatiaColors.onSurfaceDark,
    tertiary = accent,
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFF3A3230),
    onTertiaryContainer = TellatiaColors.onSurfaceDark,
    background = TellatiaColors.charcoal,
    onBackground = TellatiaColors.onSurfaceDark,
    surface = TellatiaColors.charcoalMid,
    onSurface = TellatiaColors.onSurfaceDark,
    surfaceVariant = TellatiaColors.charcoalLift,
    onSurfaceVariant = TellatiaColors.onSurfaceMutedDark,
    inverseSurface = TellatiaColors.onSurfaceDark,
    inverseOnSurface = TellatiaColors.charcoal,
    error = Color(0xFFDB3838),
    onError = Color.White,
    outline = Color(0xFF5C5550),
    outlineVariant = Color(0xFF3F3A36),
    surfaceContainer = TellatiaColors.charcoalLift,
    surfaceContainerHigh = TellatiaColors.surfaceElevated,
    surfaceContainerHighest = Color(0xFF35302D),
    surfaceContainerLow = TellatiaColors.charcoalMid,
    surfaceContainerLowest = TellatiaColors.charcoal,
)

/**
 * Mirrors darkScheme but blends primaryContainer only 22% toward the accent, and the lowest
 * container is plain white.
 */
private fun lightScheme(accent: Color) = lightColorScheme(
    primary = accent,
    onPrimary = Color.White,
    primaryContainer = lerp(TellatiaColors.paperLift, accent, 0.22f),
    onPrimaryContainer = TellatiaColors.onSurfaceLight,
    inversePrimary = accent,
    secondary = accent,
    onSecondary = Color.White,
    secondaryContainer = TellatiaColors.paperLift,
    onSecondaryContainer = TellatiaColors.onSurfaceLight,
    tertiary = accent,
    onTertiary = Color.White,
    tertiaryContainer = TellatiaColors.paperLift,
    onTertiaryContainer = TellatiaColors.onSurfaceLight,
    background = TellatiaColors.paper,
    onBackground = TellatiaColors.onSurfaceLight,
    surface = TellatiaColors.paperMid,
    onSurface = TellatiaColors.onSurfaceLight,
    surfaceVariant = TellatiaColors.paperLift,
    onSurfaceVariant = TellatiaColors.onSurfaceMutedLight,
    inverseSurface = TellatiaColors.charcoal,
    inverseOnSurface = TellatiaColors.onSurfaceDark,
    error = Color(0xFFB3261E),
    onError = Color.White,
    outline = Color(0xFF8A8178),
    outlineVariant = Color(0xFFD4CBC2),
    surfaceContainer = TellatiaColors.paperMid,
    surfaceContainerHigh = TellatiaColors.paperLift,
    surfaceContainerHighest = Color(0xFFE4DDD5),
    surfaceContainerLow = TellatiaColors.paper,
    surfaceContainerLowest = Color.White,
)

/**
 * The accent hex is passed without a leading '#', as in the default value; the same string should
 * go to TellatiaBackground so the gradient matches the scheme.
 */
@Composable
fun TellatiaTheme(
    accentHex: String = AppConstants.DEFAULT_ACCENT_HEX,
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The hex is parsed and the scheme rebuilt on each recomposition of this function.
    val accent = Color.fromHex(accentHex)
    val scheme = if (darkTheme) darkScheme(accent) else lightScheme(accent)
    // TellatiaBackground, tellatiaPanelColor and tellatiaSelectedChipColor read the dark flag from this
    // local rather than MaterialTheme, so they follow the darkTheme argument and not the system
    // setting.
    CompositionLocalProvider(LocalTellatiaDarkTheme provides darkTheme) {
        // Only colorScheme is set, so typography and shapes keep the Material defaults.
        MaterialTheme(
            colorScheme = scheme,
            content = content,
        )
    }
}

@Composable
fun TellatiaBackground(accentHex: String, content: @Composable () -> Unit) {
    // Outside TellatiaTheme this reads the default true, so the dark base and gradient are drawn.
    val dark = LocalTellatiaDarkTheme.current
    // The first background paints a solid fill matching the gradient's first stop, and the second
    // draws the gradient over it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (dark) TellatiaColors.charcoal else TellatiaColors.paper)
            .background(tellatiaBackgroundBrush(accentHex, dark)),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

@Composable
fun tellatiaPanelColor(): Color {
    val dark = LocalTellatiaDarkTheme.current
    // Translucent overlays, 8% white on dark and 6% black on light, let the background gradient
    // show through the panel.
    return if (dark) Color.White.copy(alpha = 0.08f) else Color.Black.copy(alpha = 0.06f)
}

@Composable
fun tellatiaSelectedChipColor(): Color {
    val dark = LocalTellatiaDarkTheme.current
    // Twice the panel's strength in dark mode (0.16 against 0.08) and stronger in light mode (0.10
    // against 0.06), so a selected chip stands out on a panel.
    return if (dark) Color.White.copy(alpha = 0.16f) else Color.Black.copy(alpha = 0.10f)
}
