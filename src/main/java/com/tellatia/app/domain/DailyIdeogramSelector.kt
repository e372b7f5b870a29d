/*
 * Picks an ideogram from a catalog by time slot, so the same clock, interval and catalog always
 * give the same entry. Widget and island use differently salted streams. The island draws its own
 * stream only when independent streams are allowed, and then avoids the widget's ideogram.
 */
package com.tellatia.app.domain

import kotlin.math.abs

object DailyIdeogramSelector {
    fun ideogram(
        epochSeconds: Long,
        intervalSeconds: Int,
        channel: IdeogramChannel,
        catalog: List<Ideogram>
    ): Ideogram {
        // An empty catalog throws IllegalArgumentException.
        require(catalog.isNotEmpty())
        // The slot counts whole intervals since the epoch, with intervals below 1 treated as 1.
        // With 86400 seconds, the slot advances once per day.
        val slot = (epochSeconds / intervalSeconds.coerceAtLeast(1)).toInt()
        // The salt offsets each channel's sequence. For example, salt 3, slot 10 and a catalog of
        // 4 give index 1.
        val index = abs(channel.streamSalt + slot) % catalog.size
        return catalog[index]
    }

    fun widgetIdeogram(
        epochSeconds: Long,
        intervalSeconds: Int,
        catalog: List<Ideogram>
    ): Ideogram = ideogram(epochSeconds, intervalSeconds, IdeogramChannel.WIDGET, catalog)

    /** Free tiers share the widget ideogram; premium may use an independent island stream. */
    fun islandIdeogram(
        epochSeconds: Long,
        intervalSeconds: Int,
        catalog: List<Ideogram>,
        allowsIndependentStreams: Boolean
    ): Ideogram {
        if (!allowsIndependentStreams) {
            return widgetIdeogram(epochSeconds, intervalSeconds, catalog)
        }
        val candidate = ideogram(epochSeconds, intervalSeconds, IdeogramChannel.ISLAND, catalog)
        // This widget pick uses the island's interval, not the widget's own.
        val widget = widgetIdeogram(epochSeconds, intervalSeconds, catalog)
        // On a collision it steps to the next catalog entry and wraps to the start. A one-entry
        // catalog keeps the shared ideogram.
        if (candidate.id == widget.id && catalog.size >= 2) {
            val idx = catalog.indexOfFirst { it.id == candidate.id }
            return catalog[(idx + 1) % catalog.size]
        }
        return candidate
    }

    fun todayIdeogram(
        source: TodayIdeogramSource,
        epochSeconds: Long,
        widgetIntervalSeconds: Int,
        islandIntervalSeconds: Int,
        catalog: List<Ideogram>,
        allowsIndependentStreams: Boolean
    ): Ideogram {
        // Without independent streams, an ISLAND choice is ignored and the widget interval is
        // used.
        val resolved = if (allowsIndependentStreams) source else TodayIdeogramSource.WIDGET
        return when (resolved) {
            TodayIdeogramSource.WIDGET ->
                widgetIdeogram(epochSeconds, widgetIntervalSeconds, catalog)

            TodayIdeogramSource.ISLAND ->
                islandIdeogram(
                    epochSeconds,
                    islandIntervalSeconds,
                    catalog,
                    allowsIndependentStreams = true
                )
        }
    }

    fun effectiveIntervalSeconds(premium: Boolean, preferred: Int): Int =
        if (premium) preferred else RefreshInterval.ONE_DAY.seconds
}
