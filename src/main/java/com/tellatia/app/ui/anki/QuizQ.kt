package com.tellatia.app.ui.anki

import com.tellatia.app.domain.AnkiCard

/**
 * One multiple-choice question; correctIndex indexes into choices, the correct answer's position.
 */
internal data class QuizQ(
    val card: AnkiCard,
    val kind: QuizKind,
    val prompt: String,
    val choices: List<String>,
    // Pinyin readings parallel to choices; null when none are given.
    val choicePinyin: List<String>?,
    val correctIndex: Int,
)
