/*
 * Updates a card's spaced-repetition schedule after one graded review and returns a copy with new
 * interval, ease, repetitions, due time and difficulty.
 */
package com.tellatia.app.domain

import kotlin.math.max
import kotlin.math.roundToInt

object AnkiSrs {
    fun review(card: AnkiCard, quality: Int, nowMs: Long = System.currentTimeMillis()): AnkiCard {
        // Clamping keeps the ease formula and fromQuality within the 0 to 5 scale.
        val q = quality.coerceIn(0, 5)
        var repetitions = card.repetitions
        var intervalDays = card.intervalDays
        var ease = card.ease

        // A grade below 3 resets the streak and brings the card back in one day, with ease left
        // unchanged.
        if (q < 3) {
            repetitions = 0
            intervalDays = 1.0
        } else {
            // The old ease sets the interval before ease is updated. The first two passes use
            // fixed steps of 1 and 3 days.
            intervalDays = when (repetitions) {
        0 -> 1.0
                1 -> 3.0
                else -> max(1.0, intervalDays * ease)
            }
            repetitions += 1
            // q=5 adds 0.1 and q=4 adds 0, while q=3 subtracts 0.14, so an ease of 2.5 becomes
            // 2.36. Ease never drops below 1.3.
            ease = max(1.3, ease + (0.1 - (5 - q) * (0.08 + (5 - q) * 0.02)))
        }

        // The interval is rounded to whole days first, so 6.25 days gives a due time 6 days after
        // nowMs.
        val due = nowMs + intervalDays.roundToInt() * 86_400_000L
        return card.copy(
            dueAtEpochMs = due,
            intervalDays = intervalDays,
            ease = ease,
            repetitions = repetitions,
            lastDifficulty = AnkiDifficulty.fromQuality(q)
        )
    }
}
