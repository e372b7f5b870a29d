/*
 * Bundles learning counts with tier data and derives two progress ratios from them.
 */
package com.tellatia.app.domain

/** 汉字学习进度：总量与本周新学，各自折算为 0..1 的比例。 */
data class FluencyProgress(
    val learnedCount: Int,
    val target: Int = FluencyGoals.TARGET_IDEOGRAMS,
    val newThisWeek: Int,
    val weeklyNewTarget: Int,
    val tier: FluencyGoals.Tier,
    val nextTierMin: Int?,
) {
    /**
     * Capped at 1, so 1600 of 1500 gives 1.0; a target of zero or less yields 0.
     */
    val fraction: Float
        get() = if (target > 0) (learnedCount.toFloat() / target).coerceIn(0f, 1f) else 0f
    val weeklyNewFraction: Float
        get() = if (weeklyNewTarget > 0)
            (newThisWeek.toFloat() / weeklyNewTarget).coerceIn(0f, 1f) else 0f
}
