/*
 * Pure JVM checks of the domain rules, run without the Android runner: spaced-repetition
 * scheduling, the time-sliced ideogram selector, premium entitlements read through UserSettings,
 * fluency tiers and goal clamps, code fallbacks, and card meaning and example lookup. Cards and
 * catalogs come from small builders, so each test varies only the fields it inspects.
 */
package com.tellatia.app.domain

import com.tellatia.app.data.UserSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DomainRulesTest {
    /**
     * Every card uses id h016 and 人, the same as the catalog entry built in
     * cardMeaningsAndExample. Only the Spanish meaning and the default phrase vary.
     */
    private fun card(meaningES: String? = null, phrase: String = "") = AnkiCard(
        ideogramID = "h016", traditional = "人", simplified = "人", pinyin = "rén",
        meaningEN = "person", meaningPT = "pessoa", meaningES = meaningES, script = "traditional",
        accuracy = 80, imageFileName = "a.png", defaultExamplePhrase = phrase,
    )

    /**
     * Synthetic catalog of distinct entries named i1..iN, each with empty example texts.
     */
    private fun catalog(size: Int) = (1..size).map {
        Ideogram("i$it", "字$it", "字$it", "zì", LocalizedText("w", "p"), IdeogramExample("", "", LocalizedText("", "")))
    }

    @Test
    fun srsSchedulesResetsAndClamps() {
        val now = 1_000_000L
        val day = 86_400_000L
        // Starting from a fresh card, grade 4 gives an interval of 1 day due at now plus one day,
        // then 3 days, and then the previous interval times the card's ease.
        val first = AnkiSrs.review(card(), 4, now)
        assertEquals(1.0, first.intervalDays, 0.0)
        assertEquals(now + day, first.dueAtEpochMs)
        val second = AnkiSrs.review(first, 4, now)
        assertEquals(3.0, second.intervalDays, 0.0)
        val third = AnkiSrs.review(second, 4, now)
        assertEquals(3.0 * second.ease, third.intervalDays, 1e-9)

        // Grade 2 is a failure: repetitions reset to zero, the card is due again one day later and
        // it is recorded as HARD.
        val failed = AnkiSrs.review(third, 2, now)
        assertEquals(0, failed.repetitions)
        assertEquals(now + day, failed.dueAtEpochMs)
        assertEquals(AnkiDifficulty.HARD, failed.lastDifficulty)

        var hard = card()
        // Twenty grade-3 reviews wear the ease down until it stops at the 1.3 floor.
        repeat(20) { hard = AnkiSrs.review(hard, 3, now) }
        assertEquals(1.3, hard.ease, 1e-9)

        // The out-of-range grade 9 is handled as EASY, and a fresh card ends with ease 2.6.
        val clamped = AnkiSrs.review(card(), 9, now)
        assertEquals(AnkiDifficulty.EASY, clamped.lastDifficulty)
        assertEquals(2.6, clamped.ease, 1e-9)
    }

    @Test
    fun selectorStreams() {
        val cat = catalog(30)
        // The first and last second of the same one-day slice must select the same entry.
        assertEquals(
            DailyIdeogramSelector.widgetIdeogram(86_400L * 5, 86_400, cat),
            DailyIdeogramSelector.widgetIdeogram(86_400L * 5 + 86_399, 86_400, cat),
        )
        // 40991 = 179 × 229: with 179 entries the island salt lands on the widget's index.
        val colliding = catalog(179)
        val widget = DailyIdeogramSelector.widgetIdeogram(3_600L * 7, 3_600, colliding)
        val island = DailyIdeogramSelector.islandIdeogram(3_600L * 7, 3_600, colliding, true)
        // With independent streams on, when the island would land on the widget's pick it takes
        // the next entry in the catalog instead.
        assertEquals(colliding[colliding.indexOf(widget) + 1], island)

        // With the flag false the island simply follows the widget, and todayIdeogram with ISLAND
        // as the source gives the widget's pick too.
        assertEquals(widget, DailyIdeogramSelector.islandIdeogram(3_600L * 7, 3_600, colliding, false))
        assertEquals(
            widget,
            DailyIdeogramSelector.todayIdeogram(TodayIdeogramSource.ISLAND, 3_600L * 7, 3_600, 60, colliding, false),
        )
    }

    @Test
    fun entitlementsThroughSettings() {
        // The developer override wins over real premium: while it is on, simulated false hides
        // premium, and once it is off isPremium shows through.
        val overridden = UserSettings(isPremium = true, devOverrideEnabled = true, devSimulatedPremium = false)
        assertFalse(overridden.effectivePremium)
        assertTrue(overridden.copy(devOverrideEnabled = false).effectivePremium)

        // A free user's custom colours and short intervals are ignored: both hex values read back
        // as C45C26, both intervals as one day, and the streams are not independent.
        val free = UserSettings(
            devSimulatedPremium = false, accentHex = "2F5D8C", brushInkHex = "2F6F5E",
            widgetInterval = RefreshInterval.ONE_HOUR, islandInterval = RefreshInterval.TEN_MINUTES,
        )
        assertEquals("C45C26", free.effectiveAccentHex)
        assertEquals("C45C26", free.effectiveBrushHex)
        assertEquals(RefreshInterval.ONE_DAY, free.effectiveWidgetInterval)
        assertEquals(RefreshInterval.ONE_DAY, free.effectiveIslandInterval)
        assertFalse(free.allowsIndependentStreams)
        // Free users may save one Anki card per day, so a save with a count of 1 already saved is
        // refused. Premium is still allowed at 5.
        assertTrue(Entitlements.canSaveAnkiToday(false, 0))
        assertFalse(Entitlements.canSaveAnkiToday(false, 1))
        assertTrue(Entitlements.canSaveAnkiToday(true, 5))
    }

    @Test
    fun fluencyTiersAndClamps() {
        // Tiers are picked by lower bound: 49 is still seed and 50 enters sprout. A negative count
        // falls to the lowest tier, and the top tier has no next tier.
        assertEquals("seed", FluencyGoals.tier(49).id)
        assertEquals("sprout", FluencyGoals.tier(50).id)
        assertEquals("seed", FluencyGoals.tier(-1).id)
        assertEquals("fluent", FluencyGoals.tier(1500).id)
        assertEquals(50, FluencyGoals.nextTier(0)?.minCount)
        assertNull(FluencyGoals.nextTier(1500))
        // Daily goals are clamped to the range 1..50, and weekly new targets are capped at 100.
        assertEquals(1, FluencyGoals.clampDaily(0))
        assertEquals(50, FluencyGoals.clampDaily(80))
        assertEquals(100, FluencyGoals.clampWeeklyNew(1000))
    }

    @Test
    fun codesFallBack() {
        // Zero or unknown codes fall back to one day and English, while exact matches map to their
        // entries.
        assertEquals(RefreshInterval.ONE_DAY, RefreshInterval.fromSeconds(0))
        assertEquals(RefreshInterval.TEN_MINUTES, RefreshInterval.fromSeconds(600))
        assertEquals(AppLanguage.ENGLISH, AppLanguage.fromCode(null))
        assertEquals(AppLanguage.ENGLISH, AppLanguage.fromCode("xx"))
        assertEquals(AppLanguage.PORTUGUESE, AppLanguage.fromCode("pt"))
    }

    @Test
    fun cardMeaningsAndExample() {
        // A blank Spanish meaning falls back to English. When Spanish is null, allMeanings lists
        // only English and Portuguese.
        assertEquals("person", card(meaningES = " ").meaning(AppLanguage.SPANISH))
        assertEquals("persona", card(meaningES = "persona").meaning(AppLanguage.SPANISH))
        assertEquals(listOf(AppLanguage.ENGLISH, AppLanguage.PORTUGUESE), card().allMeanings().map { it.first })

        val catalogEntry = Ideogram(
            "h016", "人", "人", "rén", LocalizedText("person", "pessoa"),
            IdeogramExample("他是好人。", "Tā shì hǎo rén.", LocalizedText("He is a good person.", "Ele é uma boa pessoa.")),
        )
        // The card's own phrase wins. A blank phrase uses the catalog entry with the same id, and
        // with no catalog entry the result is null.
        assertEquals("我是人。", card(phrase = "我是人。").resolvedDefaultExample(listOf(catalogEntry))?.phrase)
        assertEquals(catalogEntry.example, card(phrase = "  ").resolvedDefaultExample(listOf(catalogEntry)))
        assertNull(card().resolvedDefaultExample(emptyList()))
    }
}
