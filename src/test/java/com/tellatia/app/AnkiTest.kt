/*
 * Drives the anki tab from start to finish under Robolectric. Each test seeds a deck through
 * launchWithDeck before MainActivity starts, opens the tab, then acts through the UI while
 * checking app.anki's card list and its media files. Some tests also load a fresh AnkiRepository
 * to confirm what was written to storage.
 */
package com.tellatia.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tellatia.app.data.AnkiRepository
import com.tellatia.app.domain.AnkiDifficulty
import com.tellatia.app.domain.Ideogram
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AnkiTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Throws NoSuchElementException if the bundled ideogram list has no entry with that
     * traditional form.
     */
    private fun ideogram(traditional: String): Ideogram = app.ideograms.loadAll().first { it.traditional == traditional }

    /**
     * A plain 64×64 black bitmap; the tests only need something to save, not its pixels.
     */
    private fun drawing() = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }

    /** A deck of 人 (one card) and 學 (two cards sharing one PNG), all due now. */
    private fun launchWithDeck() = launchApp {
        anki.saveDrawing(ideogram("人"), drawing(), 90, 90)
        anki.saveDrawing(ideogram("學"), drawing(), 80, 70)
    }.also {
        // Setup already ran inside launchApp. The first "Anki" node is clicked because that text
        // can match more than one node, and "Review (3)" confirms all three seeded cards are due.
        compose.waitForText("Today")
        compose.onAllNodesWithText("Anki").onFirst().performClick()
        compose.waitForText("Review (3)")
    }

    @Test
    fun reviewGradesTheDueCardAndTheFilterFindsIt() {
        launchWithDeck()
        // Grading one card with 易 takes it out of the due count, so the count drops from 3 to 2.
        compose.onNodeWithText("Review (3)").performClick()
        compose.waitForText("易")
        compose.onNodeWithText("易").performClick()
        compose.waitForText("Review (2)")

        // Exactly the graded card has a lastDifficulty. Its due time must now be later than the
        // current time.
        val graded = app.anki.cards.value.first { it.lastDifficulty != null }
        assertEquals(AnkiDifficulty.EASY, graded.lastDifficulty)
        assertTrue(graded.dueAtEpochMs > System.currentTimeMillis())

        // Grades again with the first 易 node, waits until no node shows xué, then expects a card
        // labelled as due "in 1d".
        compose.onAllNodesWithText("易").onFirst().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("xué") == 0 }
        compose.onNodeWithText("in 1d").assertExists()
    }

    @Test
    fun editsSurviveAReloadAndDeleteKeepsASharedDrawing() {
        val scenario = launchWithDeck()
        // The card is captured before editing, so its original image file name can be compared
        // after the redraw.
        val ren = app.anki.cards.value.first { it.traditional == "人" }
        compose.onNodeWithText("rén").performClick()
        compose.waitForText("Save comment")

        // The first tap with an empty phrase must produce the validation message. The tap after
        // typing adds the example.
        compose.onNodeWithText("Add example").performScrollTo().performClick()
        compose.waitForText("Write the phrase first.")
        compose.onNodeWithText("Phrase").performTextInput("人很多。")
        compose.onNodeWithText("Add example").performClick()
        compose.onNodeWithText("Comment").performScrollTo().performTextInput("two strokes")
        compose.onNodeWithText("Save comment").performScrollTo().performClick()
        // Saving finishes off the main thread, so the test polls the card list rather than
        // asserting at once.
        compose.awaitTrue { app.anki.cards.value.first { it.id == ren.id }.comment == "two strokes" }

        val photo = File(app.cacheDir, "pick.png").apply {
            outputStream().use { Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        compose.onNodeWithText("Photo").performScrollTo().performClick()
        // The Photo tap started an activity for result. The Robolectric shadow returns RESULT_OK
        // with the file's URI, as if the user had picked it.
        scenario.onActivity {
            val activity = shadowOf(it)
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        compose.awaitTrue { app.anki.cards.value.first { it.id == ren.id }.photoFileName != null }

        compose.onNodeWithText("Redraw").performScrollTo().performClick()
        compose.waitForText("Replace anki")
        // Draws one stroke, a swipe from the centre of the last node showing 人, so there is a new
        // drawing to save.
        compose.onAllNodesWithText("人").onLast().performTouchInput { swipe(center, center + Offset(120f, 160f), 200) }
        compose.onNodeWithText("Replace anki").performClick()
        // The redraw must store a new image name and delete the old file.
        compose.awaitTrue { app.anki.cards.value.first { it.id == ren.id }.imageFileName != ren.imageFileName }
        assertFalse(app.anki.mediaFile(ren.imageFileName).exists())

        // A new repository loaded from disk proves the comment, the example and the photo were
        // persisted, not just held in memory.
        val stored = AnkiRepository(app).apply { runBlocking { load() } }.cards.value.first { it.id == ren.id }
        assertEquals("two strokes", stored.comment)
        assertEquals(listOf("人很多。"), stored.userExamples.map { it.phrase })
        assertNotNull(stored.photoFileName)

        compose.waitForText("Delete card")
        compose.onNodeWithText("Delete card").performScrollTo().performClick()
        compose.waitForText("Review (2)")
        // Deleting 人 removes both its drawing and its photo from media storage.
        assertFalse(app.anki.mediaFile(stored.imageFileName).exists())
        assertFalse(app.anki.mediaFile(stored.photoFileName!!).exists())

        // 學's two cards share one PNG. Deleting the traditional card must leave the simplified
        // one, with the shared file still on disk.
        val traditional = app.anki.cards.value.first { it.script == "traditional" }
        compose.onAllNodesWithText("xué").onFirst().performClick()
        compose.onNodeWithText("Delete card").performScrollTo().performClick()
        compose.waitForText("Review (1)")
        assertNotEquals(traditional.id, app.anki.cards.value.single().id)
        assertTrue(app.anki.mediaFile(traditional.imageFileName).exists())
    }

    @Test
    fun quizRunsOverTheDeckToAResult() {
        launchWithDeck()
        compose.onNodeWithText("Quiz").performClick()
        // Matches any clickable node whose text contains one of the four answer words; reduce
        // joins the four matchers with or.
        val choice = hasClickAction() and listOf("study", "people", "xué", "rén")
            .map { hasText(it, substring = true) }.reduce { a, b -> a or b }
        // One question per card, three in total. The last question's button reads "See result"
        // instead of "Next".
        repeat(3) { i ->
            compose.waitForText("${i + 1}/3")
            compose.onAllNodes(choice).onFirst().performClick()
            compose.onNodeWithText(if (i == 2) "See result" else "Next").performClick()
        }
        compose.waitForText("Result")
        compose.onNodeWithText("/ 3", substring = true).assertExists()
    }
}
