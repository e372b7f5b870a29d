/*
 * Review-list filter that keeps every card, or only cards whose last graded difficulty equals the
 * chosen level.
 */
package com.tellatia.app.domain

enum class AnkiDifficultyFilter {
    ALL,
    HARD,
    MEDIUM,
    EASY;

    val labelChinese: String
        get() = when (this) {
            ALL -> "全"
            HARD -> "难"
            MEDIUM -> "中"
            EASY -> "易"
        }

    /**
     * Only ALL accepts a card whatever its lastDifficulty is. Every other entry needs an exact
     * match.
     */
    fun matches(card: AnkiCard): Boolean = when (this) {
        ALL -> true
        HARD -> card.lastDifficulty == AnkiDifficulty.HARD
        MEDIUM -> card.lastDifficulty == AnkiDifficulty.MEDIUM
        EASY -> card.lastDifficulty == AnkiDifficulty.EASY
    }
}
