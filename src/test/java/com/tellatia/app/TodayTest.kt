/*
 * Exercises the Today tab. Each test computes the ideogram the screen should show from
 * DailyIdeogramSelector and the bundled list, then checks the screen's text, its speech output,
 * spoken-practice scoring and saving a drawing as cards. Robolectric shadows supply TextToSpeech
 * and SpeechRecognizer.
 */
package com.tellatia.app

import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tellatia.app.data.AnkiRepository
import com.tellatia.app.domain.DailyIdeogramSelector
import com.tellatia.app.domain.Ideogram
import com.tellatia.app.domain.RefreshInterval
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
class TodayTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The widget stream with a daily interval, computed from the current time in seconds; the
     * tests expect the Today tab to show this ideogram first.
     */
    private fun widgetIdeogram(): Ideogram = DailyIdeogramSelector.widgetIdeogram(
        System.currentTimeMillis() / 1000, RefreshInterval.ONE_DAY.seconds, app.ideograms.loadAll()
    )

    @Test
    fun todayShowsTheSelectedIdeogramAndTheSourceSwitchesIt() {
        launchApp()
        val today = widgetIdeogram()
        compose.waitForText(today.pinyin)
        compose.onNodeWithText(today.example.phrase).assertExists()
        compose.onNodeWithText(today.meanings.en).assertExists()

        // The "Live Activity" source switches Today to the island stream, which is computed hourly
        // with the premium flag true.
        compose.onNodeWithText("Live Activity").performClick()
        val island = DailyIdeogramSelector.islandIdeogram(
            System.currentTimeMillis() / 1000, RefreshInterval.ONE_HOUR.seconds, app.ideograms.loadAll(), true
        )
        compose.waitForText(island.pinyin)
    }

    @Test
    fun speakerButtonsSpeakTheGlyphAndTheExample() {
        val scenario = launchApp()
        val today = widgetIdeogram()
        compose.waitForText(today.pinyin)
        // The engine is fetched after the screen shows, as the instance Today created.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The speaker is the first button on the same line as the text.
        fun speakerBeside(text: String) {
            val line = compose.onNodeWithText(text).performScrollTo().fetchSemanticsNode().boundsInRoot
            // Among the text's clickable siblings, takes the first whose vertical centre lies
            // within the text's own bounds, so a button on another line is not picked.
            val button = compose.onNodeWithText(text).onSiblings().filter(hasClickAction()).fetchSemanticsNodes()
                .first { it.boundsInRoot.center.y in line.top..line.bottom }
            // Matches the node by semantics id, since the button has no text of its own to search
            // for.
            compose.onNode(SemanticsMatcher("speaker") { it.id == button.id }).performClick()
        }
        speakerBeside(today.pinyin)
        assertEquals(today.traditional, tts.lastSpokenText)
        speakerBeside(today.example.phrase)
        assertEquals(today.example.phrase, tts.lastSpokenText)

        // A recreated activity bootstraps a new engine; the old one is released.
        scenario.recreate()
        compose.waitForText(today.pinyin)
        assertTrue(tts.isShutdown)
    }

    @Test
    fun speakPracticeAwardsPointsOnlyForAMatch() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launchApp()
        val today = widgetIdeogram()
        compose.waitForText("Speak")
        compose.onNodeWithText("Speak").performScrollTo().performClick()

        fun say(text: String) {
            compose.onNodeWithText("Record").performClick()
            val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
            compose.waitForIdle()
        }
        // A phrase without the glyph must earn nothing and must not count as today's success.
        say("你好")
        compose.waitForText("Try again (heard: 你好)")
        assertEquals(0, app.practice.totalPoints)
        assertFalse(app.practice.hasSpeakSuccessToday())

        // A sentence containing today's simplified form counts as a match and adds 10 points.
        say("我說${today.simplified}")
        compose.waitForText("Well done! +10")
        assertEquals(10, app.practice.totalPoints)
        assertTrue(app.practice.hasSpeakSuccessToday())
    }

    @Test
    fun drawingSavesCardsAndFreeSavesOneADay() {
        // Free plan: a second save on the same day must be refused with the free-plan message,
        // while the card count stays the same.
        launchApp { prefs.setDevSimulatedPremium(false) }
        val today = widgetIdeogram()
        // An ideogram with distinct traditional and simplified forms is saved as two cards,
        // otherwise as one.
        val expected = if (today.hasDistinctScripts) 2 else 1

        fun drawAndSave() {
            compose.waitForText("Draw")
            compose.onNodeWithText("Draw").performScrollTo().performClick()
            compose.waitForText("Save anki")
            compose.onAllNodesWithText(today.traditional).onLast().performTouchInput {
                swipe(center, center + Offset(120f, 160f), 200)
            }
            compose.onNodeWithText("Save anki").performClick()
        }
        drawAndSave()
        compose.awaitTrue { app.anki.cards.value.size == expected }
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Save anki") == 0 }

        drawAndSave()
        compose.waitForText("Free: 1 Anki/day.")
        assertEquals(expected, app.anki.cards.value.size)

        val stored = AnkiRepository(app).apply { runBlocking { load() } }.cards.value
        // Reloaded from disk, the cards keep the order traditional then simplified; take(expected)
        // keeps only the first when there is one card.
        assertEquals(listOf("traditional", "simplified").take(expected), stored.map { it.script })
        with(stored.first()) {
            assertEquals(today.meanings.pt, meaningPT)
            assertEquals(today.example.phrase, defaultExamplePhrase)
            assertTrue(accuracy in 0..100)
        }
    }
}
