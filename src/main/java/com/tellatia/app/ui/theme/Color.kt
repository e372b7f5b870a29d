package com.tellatia.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Parses a 6-digit RGB hex string (with or without a leading `#`) into a [Color]. */
fun Color.Companion.fromHex(hex: String): Color {
    val cleaned = hex.removePrefix("#")
    // Throws NumberFormatException on non-hex input; alpha is never read, so the color is always
    // opaque.
    val value = cleaned.toLong(16)
    // For "C45C26": 0xC4 = 196, and 196 / 255f is about 0.77 red.
    val r = ((value shr 16) and 0xFF) / 255f
    val g = ((value shr 8) and 0xFF) / 255f
    val b = (value and 0xFF) / 255f
    return Color(red = r, green = g, blue = b)
}
