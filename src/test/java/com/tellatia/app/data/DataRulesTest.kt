/*
 * Exercises the data layer against the test app's files directory and DataStore: loading the Anki
 * deck file, sharing and deleting drawing images, counting cards by day and week, clamping
 * preferences, and the practice score store. Deck contents reach the repository through deckFile,
 * which creates the Tellatia folder first, so a repository built afterwards loads exactly what the
 * test wrote. The counting test pins the default time zone to UTC and restores it in finally,
 * because the expected day and week boundaries are worked out in UTC.
 */
package com.tellatia.app.data

import android.graphics.Bitmap
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tellatia.app.app
import com.tellatia.app.domain.AnkiCard
import com.tellatia.app.domain.AppLanguage
import com.tellatia.app.domain.RefreshInterval
import com.tellatia.app.domain.TodayIdeogramSource
import java.io.File
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DataRulesTest {
    /**
     * A getter rather than a stored value, so the parent folder is created again on every use.
     */
    private val deckFile get() = File(app.filesDir, "Tellatia/anki-cards.json").apply { parentFile?.mkdirs() }

    /**
     * The pixels don't matter here; an 8×8 bitmap only gives saveDrawing and replaceDrawing
     * something to store.
     */
    private fun bitmap() = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)

    /**
     * Builds a card with a chosen id and creation time. The image name follows the id, so cards
     * built here never share a file.
     */
    private fun card(id: String, createdAt: Long) = AnkiCard(
        ideogramID = id, traditional = "人", simplified = "人", pinyin = "rén", meaningEN = "person",
        meaningPT = "pessoa", script = "traditional", accuracy = 50, imageFileName = "$id.png",
        createdAtEpochMs = createdAt,
    )

    @Test
    fun corruptDeckLoadsEmptyAndIsKeptAside() = runBlocking {
        // Invalid JSON must not throw on load and must yield an empty deck. The next save must
        // keep the old text in a .json.bak file in the same folder.
        deckFile.writeText("{not a list")
        val repo = AnkiRepository(app).apply { load() }
        assertTrue(repo.cards.value.isEmpty())
        repo.saveDrawing(app.ideograms.loadAll().first { it.traditional == "人" }, bitmap(), 70, 70)
        val kept = deckFile.parentFile!!.listFiles()!!.filter { it.name.endsWith(".json.bak") }
        assertEquals(listOf("{not a list"), kept.map { it.readText() })
    }

    @Test
    fun drawingsAreSharedUntilTheLastCardGoes() = runBlocking {
        val repo = AnkiRepository(app)
        val catalog = app.ideograms.loadAll()
        // 學 has different traditional and simplified forms, so one drawing yields two cards that
        // point at one image. The file must survive deleting the first card and disappear after
        // the second.
        assertEquals(2, repo.saveDrawing(catalog.first { it.traditional == "學" }, bitmap(), 70, 60))
        val (traditional, simplified) = repo.cards.value
        assertEquals(traditional.imageFileName, simplified.imageFileName)
        repo.delete(traditional.id)
        assertTrue(repo.mediaFile(simplified.imageFileName).exists())
        repo.delete(simplified.id)
        assertFalse(repo.mediaFile(simplified.imageFileName).exists())

        // 人 has identical forms, so the drawing yields a single card. Replacing its drawing
        // deletes the old image and stores the new accuracy, and an unknown id returns null.
        assertEquals(1, repo.saveDrawing(catalog.first { it.traditional == "人" }, bitmap(), 70, 70))
        val single = repo.cards.value.single()
        val replaced = repo.replaceDrawing(single.id, 95, bitmap())!!
        assertFalse(repo.mediaFile(single.imageFileName).exists())
        assertEquals(95, replaced.accuracy)
        assertEquals(null, repo.replaceDrawing("missing", 10, bitmap()))
    }

    @Test
    fun countsStartAtLocalMidnightAndMonday() = runBlocking {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            val hour = 3_600_000L
            val wednesdayNoon = 1_765_929_600_000L + 12 * hour // 2025-12-17, a Wednesday, 12:00 UTC
            // Relative to noon on the Wednesday: only a is today; a, b and c fall on or after
            // Monday midnight; d falls in the previous week; e lies in the future. The expected
            // counts are one saved today, three new this week and five learned, so the future card
            // counts only toward the total.
            val cards = listOf(
                card("a", wednesdayNoon - 11 * hour),      // today 01:00
                card("b", wednesdayNoon - 13 * hour),      // Tuesday 23:00
                card("c", wednesdayNoon - 59 * hour),      // Monday 01:00
                card("d", wednesdayNoon - 61 * hour),      // Sunday 23:00, last week
                card("e", wednesdayNoon + hour),           // later than now
            )
            deckFile.writeText(Json.encodeToString(cards))
            val repo = AnkiRepository(app).apply { load() }
            assertEquals(1, repo.savedTodayCount(wednesdayNoon))
            // The weekly target of 4 passed in comes back unchanged, and with five cards learned
            // the next tier starts at 50.
            val progress = repo.fluencyProgress(4, wednesdayNoon)
            assertEquals(5, progress.learnedCount)
            assertEquals(3, progress.newThisWeek)
            assertEquals(4, progress.weeklyNewTarget)
            assertEquals(50, progress.nextTierMin)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun preferencesClampAndReadBackUnderTheirNames() = runBlocking {
        val prefs = PreferencesRepository(app)
        // Writes raw values under the stored key names: a monthly goal of 5 and an unknown source
        // name. The reads must raise the first to 30 and fall back to WIDGET for the second.
        app.dataStore.edit {
            it.clear()
            it[intPreferencesKey("ankiMonthlyGoal")] = 5
            it[stringPreferencesKey("todayIdeogramSource")] = "moon"
        }
        // 999 must come back as 50, the daily ceiling.
        prefs.setDailyGoal(999)
        prefs.setWidgetInterval(RefreshInterval.THREE_HOURS)
        prefs.setBrush("2F5D8C")
        prefs.setSpeakDuty(false)
        prefs.setLanguage(AppLanguage.SPANISH)
        val s = prefs.settings.first()
        assertEquals(50, s.ankiDailyGoal)
        assertEquals(30, s.ankiMonthlyGoal)
        assertEquals(TodayIdeogramSource.WIDGET, s.todaySource)
        assertEquals(RefreshInterval.THREE_HOURS, s.widgetInterval)
        assertEquals("2F5D8C", s.brushInkHex)
        assertFalse(s.speakDailyObligationEnabled)
        assertEquals(AppLanguage.SPANISH, s.language)
    }

    @Test
    fun speakSuccessMarksTodayOnly() {
        // A speak success is worth 10 points and marks only the current day, so the same check a
        // day later is false. Write successes add their points to the same total, giving 10 + 20 =
        // 30.
        val store = PracticeScoreStore(app)
        assertEquals(10, store.registerSpeakSuccess())
        val now = System.currentTimeMillis()
        assertTrue(store.hasSpeakSuccessToday(now))
        assertFalse(store.hasSpeakSuccessToday(now + 86_400_000L))
        store.registerWriteSuccess(20)
        assertEquals(30, store.totalPoints)
    }
}
