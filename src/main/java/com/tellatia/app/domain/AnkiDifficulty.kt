/*
 * Three card difficulty grades, each with a Chinese label and a display colour.
 */
package com.tellatia.app.domain

enum class AnkiDifficulty {
    HARD,
    MEDIUM,
    EASY;

    val chinese: String
        get() = when (this) {
            HARD -> "难"
            MEDIUM -> "中"
            EASY -> "易"
        }

    val colorArgb: Long
        get() = when (this) {
            HARD -> 0xFFDB3838
            MEDIUM -> 0xFFEBB81F
            EASY -> 0xFF38B861
        }

    companion object {
        /**
         * Quality 0 to 2 gives HARD, 3 and 4 give MEDIUM, and anything above 4 gives EASY.
         * Negative values fall into HARD.
         */
        fun fromQuality(q: Int): AnkiDifficulty = when {
            q <= 2 -> HARD
            q <= 4 -> MEDIUM
            else -> EASY
        }
    }
}
