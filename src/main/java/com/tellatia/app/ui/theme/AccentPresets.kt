package com.tellatia.app.ui.theme

/**
 * Preset swatches that make the accent one-tap to change. Named values (a signature red, ink,
 * jade, plum, amber, graphite).
 */
object AccentPresets {
    /**
     * Hex is six RGB digits with no leading '#', the same form Color.fromHex accepts.
     */
    data class Swatch(val name: String, val hex: String)

    val swatches: List<Swatch> = listOf(
        Swatch("Cinnabar", "C45C26"),
        Swatch("Ink", "2F5D8C"),
        Swatch("Jade", "2F6F5E"),
        Swatch("Plum", "7A3E5D"),
        Swatch("Amber", "B7791F"),
        Swatch("Graphite", "5C6570"),
    )
}
