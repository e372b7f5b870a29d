package com.tellatia.app.ui.theme

import androidx.compose.ui.graphics.Color
import com.tellatia.app.domain.AppConstants

/**
 * Tellatia's palette. Deep charcoal in dark mode, warm paper in light mode, with a single
 * [defaultAccent] signature color.
 */
object TellatiaColors {
    // Dark mode: deep charcoal, not flat black.
    val charcoal = Color(0xFF1A1A1A)
    /**
     * Each step lifts slightly above charcoal, so layered surfaces separate without borders.
     */
    val charcoalMid = Color(0xFF1F1F1F)
    val charcoalLift = Color(0xFF2A2624)
    val surfaceElevated = Color(0xFF2C2826)
    val onSurfaceDark = Color(0xFFF2F0ED)
    val onSurfaceMutedDark = Color(0xFFB8B2AC)

    // Light mode: warm paper, not flat #FFFFFF.
    val paper = Color(0xFFFAF7F4)
    val paperMid = Color(0xFFF5F0EB)
    val paperLift = Color(0xFFEDE6DF)
    val onSurfaceLight = Color(0xFF1C1917)
    val onSurfaceMutedLight = Color(0xFF5C554F)

    /** Default accent. */
    val defaultAccent = Color.fromHex(AppConstants.DEFAULT_ACCENT_HEX)

    /** Calm, grounded green. */
    val success = Color(0xFF38B861)

    // Dark-mode values, used as the default foreground colors.
    val onSurface: Color get() = onSurfaceDark
    /**
     * Getters always return the dark values, whatever the current theme.
     */
    val onSurfaceMuted: Color get() = onSurfaceMutedDark
}
