/*
 * Premium gating: a developer override replaces the real status, and the resulting flag unlocks
 * every premium feature.
 */
package com.tellatia.app.domain

object Entitlements {
    const val FREE_ANKI_SAVES_PER_DAY = 1

    fun effectiveIsPremium(isPremium: Boolean, devOverride: Boolean, simulatedPremium: Boolean): Boolean =
        if (devOverride) simulatedPremium else isPremium

    fun canCustomizeAppearance(premium: Boolean): Boolean = premium

    fun canChangeIntervals(premium: Boolean): Boolean = premium

    fun allowsIndependentStreams(premium: Boolean): Boolean = premium

    /**
     * Free users may save only while savedToday is 0, so they get one save per day.
     */
    fun canSaveAnkiToday(premium: Boolean, savedToday: Int): Boolean =
        premium || savedToday < FREE_ANKI_SAVES_PER_DAY
}
