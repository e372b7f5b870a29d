/*
 * Holds a user's stored preferences as an immutable snapshot and derives the values the app should
 * actually apply. Each gated accessor resolves premium state through Entitlements from three
 * stored flags, then asks Entitlements whether that state permits the customization. If it does,
 * the stored value is returned; otherwise a fixed default is. Getters have no backing field, so a
 * copy with changed flags yields new effective values.
 */
package com.tellatia.app.data

import com.tellatia.app.domain.AppConstants
import com.tellatia.app.domain.AppLanguage
import com.tellatia.app.domain.Entitlements
import com.tellatia.app.domain.FluencyGoals
import com.tellatia.app.domain.RefreshInterval
import com.tellatia.app.domain.TodayIdeogramSource

/**
 * User preference snapshot. Entitlement fields are stored raw and combined with
 * [Entitlements] via the accessors below.
 */
data class UserSettings(
    val language: AppLanguage = AppLanguage.ENGLISH,
    val widgetInterval: RefreshInterval = RefreshInterval.ONE_DAY,
    val islandInterval: RefreshInterval = RefreshInterval.ONE_HOUR,
    val islandEnabled: Boolean = false,
    val accentHex: String = AppConstants.DEFAULT_ACCENT_HEX,
    val brushInkHex: String = "C45C26",

    // Full access by default.
    val isPremium: Boolean = true,
    val devOverrideEnabled: Boolean = true,
    val devSimulatedPremium: Boolean = true,

    val todaySource: TodayIdeogramSource = TodayIdeogramSource.WIDGET,

    val ankiDailyGoal: Int = FluencyGoals.DEFAULT_DAILY,
    val ankiWeeklyGoal: Int = FluencyGoals.DEFAULT_WEEKLY,
    val ankiMonthlyGoal: Int = FluencyGoals.DEFAULT_MONTHLY,
    val fluencyWeeklyNewGoal: Int = FluencyGoals.DEFAULT_WEEKLY_NEW,
    val speakDailyObligationEnabled: Boolean = true,
    val hasCompletedTutorial: Boolean = false,
) {
    /** Premium state resolved from the stored flag and the developer override settings. */
    val effectivePremium: Boolean
        get() = Entitlements.effectiveIsPremium(isPremium, devOverrideEnabled, devSimulatedPremium)

    /**
     * Falls back to the same constant used as the accentHex default, so stored colours are kept
     * but ignored while not entitled.
     */
    val effectiveAccentHex: String get() = if (Entitlements.canCustomizeAppearance(effectivePremium)) accentHex else AppConstants.DEFAULT_ACCENT_HEX
    /**
     * The fallback repeats the literal used as the brushInkHex default, so changing one without
     * the other makes them diverge.
     */
    val effectiveBrushHex: String get() = if (Entitlements.canCustomizeAppearance(effectivePremium)) brushInkHex else "C45C26"
    val effectiveWidgetInterval: RefreshInterval
        get() = if (Entitlements.canChangeIntervals(effectivePremium)) widgetInterval else RefreshInterval.ONE_DAY
    /**
     * Falls back to ONE_DAY rather than the ONE_HOUR default of islandInterval.
     */
    val effectiveIslandInterval: RefreshInterval
        get() = if (Entitlements.canChangeIntervals(effectivePremium)) islandInterval else RefreshInterval.ONE_DAY
    /**
     * Unlike the other accessors, this has no stored preference behind it and returns
     * Entitlements' answer directly.
     */
    val allowsIndependentStreams: Boolean
        get() = Entitlements.allowsIndependentStreams(effectivePremium)
}
