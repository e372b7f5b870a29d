/*
 * Reads the bundled ideograms.json asset once, decodes it into Ideogram objects while ignoring
 * unknown JSON keys, and returns that same list on later calls.
 */
package com.tellatia.app.data

import android.content.Context
import com.tellatia.app.domain.Ideogram
import kotlinx.serialization.json.Json

class IdeogramRepository(
    private val context: Context,
) {

    private val json = Json { ignoreUnknownKeys = true }
    @Volatile
    private var cached: List<Ideogram>? = null

    fun loadAll(): List<Ideogram> {
        // Returns the stored list without reading the asset again.
        cached?.let { return it }

        val text = context.assets.open("ideograms.json").bufferedReader().use { it.readText() }
        val parsed = json.decodeFromString<List<Ideogram>>(text)
        cached = parsed
        return parsed
    }
}
