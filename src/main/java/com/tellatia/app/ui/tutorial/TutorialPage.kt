package com.tellatia.app.ui.tutorial

import com.tellatia.app.domain.AppLanguage

/**
 * A single page of the first-run setup flow. Title and body are resolved for the given
 * [AppLanguage].
 */
internal data class TutorialPage(
    val kind: TutorialKind,
    val glyph: String,
    val title: (AppLanguage) -> String,
    val body: (AppLanguage) -> String,
)
