/*
 * Drives the Anki quiz screen through its UI with a four-card deck: a full run of correct answers,
 * a deck that shrinks in the middle of a quiz, and a deck too small to quiz. Every card's meanings
 * in all languages equal its English word. Correct answers are worked out from whatever prompt is
 * on screen, so the test does not depend on the question order.
 */
package com.tellatia.app.ui

import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tellatia.app.domain.AnkiCard
import com.tellatia.app.domain.AppLanguage
import com.tellatia.app.launchApp
import com.tellatia.app.ui.anki.AnkiQuizScreen
import com.tellatia.app.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AnkiQuizRulesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Nested pairs: each entry is (glyph to pinyin) to meaning, and the lambda destructures them
     * in that shape.
     */
    private val deck = listOf("人" to "rén" to "person", "山" to "shān" to "mountain", "水" to "shuǐ" to "water", "火" to "huǒ" to "fire")
        .map { (glyphPinyin, meaning) ->
            AnkiCard(
                ideogramID = glyphPinyin.first, traditional = glyphPinyin.first, simplified = glyphPinyin.first,
                pinyin = glyphPinyin.second, meaningEN = meaning, meaningPT = meaning, script = "traditional",
                accuracy = 50, imageFileName = "x.png",
            )
        }

    /**
     * Replaces the launched activity's content with the quiz alone, with an empty finish callback.
     */
    private fun showQuiz(cards: List<AnkiCard>) {
        launchApp().onActivity { it.setContent { AnkiQuizScreen(cards, AppLanguage.ENGLISH) {} } }
    }

    /** Picks the right choice: the prompt is the one text that names a card and can't be clicked. */
    private fun answerRight() {
        // A prompt showing the glyph or the pinyin is answered with the meaning, and a prompt
        // showing the meaning with the glyph. The first card with a matching prompt decides.
        val answer = deck.firstNotNullOf { c ->
            when {
                compose.shows(c.character) -> c.meaningEN
                compose.shows(c.meaningEN) -> c.character
                compose.shows(c.pinyin) -> c.meaningEN
                else -> null
            }
        }
        // Clicks the one clickable node whose text contains the answer.
        compose.onNode(hasClickAction() and hasText(answer, substring = true)).performClick()
    }

    @Test
    fun everyQuestionsMarkedAnswerIsTheRightOne() {
        showQuiz(deck)
        deck.indices.forEach { i ->
            compose.waitForText("${i + 1}/${deck.size}")
            answerRight()
            // The last question offers See result instead of Next, and the result must read 4 / 4.
            compose.onNodeWithText(if (i == deck.lastIndex) "See result" else "Next").performClick()
        }
        compose.waitForText("${deck.size} / ${deck.size}")
    }

    @Test
    fun aDeckThatShrinksMidQuizStartsItAgain() {
        // The deck is state read inside setContent, so assigning a new value recomposes the
        // running quiz.
        val cards = mutableStateOf(deck)
        launchApp().onActivity { it.setContent { AnkiQuizScreen(cards.value, AppLanguage.ENGLISH) {} } }
        repeat(3) {
            compose.waitForText("${it + 1}/${deck.size}")
            answerRight()
            compose.onNodeWithText("Next").performClick()
        }
        compose.waitForText("4/${deck.size}")
        // Shrinking the deck to two cards while on question four must restart the quiz at 1/2.
        cards.value = deck.take(2)
        compose.waitForText("1/2")
    }

    @Test
    fun aDeckUnderTwoCardsGivesNoQuiz() {
        showQuiz(deck.take(1))
        compose.waitForText("Quiz needs at least 2 cards.")
    }

    /**
     * Matches only text that is not clickable, which is how a prompt is told apart from the answer
     * choices.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.shows(text: String) =
        onAllNodes(hasText(text) and !hasClickAction()).fetchSemanticsNodes().isNotEmpty()
}
