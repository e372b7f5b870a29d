/*
 * Defines eight progress tiers keyed by a learned-character count, plus the overall target,
 * default pacing goals, and clamp functions that keep user-chosen pacing values within fixed
 * ranges. tier and nextTier both scan the tiers list and rely on its ascending minCount order.
 */
package com.tellatia.app.domain

/**
 * 书法汉字练习 — 目标与境界的纯数据结构。
 */
object FluencyGoals {

    data class Tier(
        val id: String,
        val minCount: Int,
        val titleKey: String,
        val glyph: String,
    )

    /** 8 个境界，按门槛升序排列。 */
    val tiers: List<Tier> = listOf(
        Tier("seed",    0,    "fluency.tier.seed",    "一"),
        Tier("sprout",  50,   "fluency.tier.sprout",  "木"),
        Tier("stream",  150,  "fluency.tier.stream",  "水"),
        Tier("hill",    300,  "fluency.tier.hill",    "山"),
        Tier("gate",    500,  "fluency.tier.gate",    "门"),
        Tier("fire",    800,  "fluency.tier.fire",    "火"),
        Tier("scholar", 1200, "fluency.tier.scholar", "学"),
        Tier("fluent",  1500, "fluency.tier.fluent",  "通"),
    )

    /**
     * Picks the highest tier whose minCount is at most the count, so 320 gives hill (300); a
     * negative count matches none and falls back to seed.
     */
    fun tier(forCount: Int): Tier =
        tiers.lastOrNull { forCount >= it.minCount } ?: tiers.first()

    /**
     * Returns the first tier strictly above the count, so 300 gives gate (500); at 1500 or more it
     * returns null.
     */
    fun nextTier(after: Int): Tier? =
        tiers.firstOrNull { it.minCount > after }

    const val TARGET_IDEOGRAMS = 1500   // fluent tier threshold
    const val DEFAULT_WEEKLY = 7
    const val DEFAULT_MONTHLY = 30
    const val DEFAULT_WEEKLY_NEW = 3

    // Pacing bounds / defaults.
    const val DEFAULT_DAILY = 1
    const val MIN_DAILY = 1
    const val MAX_DAILY = 50
    const val MIN_WEEKLY = 7
    const val MAX_WEEKLY = 200
    const val MIN_MONTHLY = 30
    const val MAX_MONTHLY = 600
    const val MIN_WEEKLY_NEW = 3
    const val MAX_WEEKLY_NEW = 100

    fun clampDaily(v: Int) = v.coerceIn(MIN_DAILY, MAX_DAILY)
    fun clampWeekly(v: Int) = v.coerceIn(MIN_WEEKLY, MAX_WEEKLY)
    fun clampMonthly(v: Int) = v.coerceIn(MIN_MONTHLY, MAX_MONTHLY)
    fun clampWeeklyNew(v: Int) = v.coerceIn(MIN_WEEKLY_NEW, MAX_WEEKLY_NEW)
}
