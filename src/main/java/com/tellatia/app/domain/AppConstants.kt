/*
 * Shared string keys for stored preferences, plus one default value. Every reader and writer of a
 * setting must use the same key. Changing a key's text orphans values already saved under the old
 * text.
 */
package com.tellatia.app.domain

object AppConstants {
    const val LANGUAGE_KEY = "appLanguage"

    // Preferências de usuário
    const val WIDGET_INTERVAL_KEY = "widgetRefreshInterval"
    /**
     * Island keys are kept separate from the widget interval, matching DailyIdeogramSelector,
     * which takes widget and island intervals independently.
     */
    const val ISLAND_ENABLED_KEY = "islandEnabled"
    const val ISLAND_INTERVAL_KEY = "islandRefreshInterval"
    const val TODAY_IDEOGRAM_SOURCE_KEY = "todayIdeogramSource"
    const val ACCENT_COLOR_KEY = "accentColorHex"
    const val BRUSH_INK_HEX_KEY = "brushInkHex"
    /**
     * Accent default is a six-digit hex string with no leading '#'.
     */
    const val DEFAULT_ACCENT_HEX = "C45C26"

    // Assinatura / desenvolvimento
    const val IS_PREMIUM_KEY = "isPremium"
    const val DEV_OVERRIDE_ENABLED_KEY = "devOverrideEnabled"
    const val DEV_SIMULATED_TIER_KEY = "devSimulatedTier"

    const val HAS_COMPLETED_TUTORIAL_KEY = "hasCompletedTutorial"
    const val SPEAK_DAILY_OBLIGATION_ENABLED_KEY = "speakDailyObligationEnabled"

    const val ANKI_DAILY_GOAL_KEY = "ankiDailyGoal"
    const val ANKI_WEEKLY_GOAL_KEY = "ankiWeeklyGoal"
    const val ANKI_MONTHLY_GOAL_KEY = "ankiMonthlyGoal"
    const val FLUENCY_WEEKLY_NEW_GOAL_KEY = "fluencyWeeklyNewGoal"
}
