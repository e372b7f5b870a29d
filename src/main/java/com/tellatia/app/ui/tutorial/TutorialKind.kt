package com.tellatia.app.ui.tutorial

/**
 * Identifies a first-run setup [TutorialPage], so the screen's event callbacks can reference a
 * specific page instead of guessing from the page index.
 */
internal enum class TutorialKind {
    /**
     * Declaration order defines ordinal values; reordering changes anything keyed on ordinal.
     */
    Language,
    Welcome,
    Traditional,
    Widget,
    OngoingNotification,
    MicPermission,
    Fluency,
    Difficulty,
    Plans,
    Ready,
}
