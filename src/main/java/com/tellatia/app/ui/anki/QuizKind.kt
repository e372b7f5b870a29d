package com.tellatia.app.ui.anki

/** Multiple-choice review question types. */
internal enum class QuizKind { GlyphToMeaning, MeaningToGlyph, PinyinToMeaning }
