/*
 * Runs a short multiple-choice quiz over a list of flash cards inside a PracticeScaffold, with its
 * texts in Portuguese, Spanish or English by language. buildQuiz turns the cards into at most ten
 * questions, each holding the right answer and up to three wrong ones drawn from the whole deck.
 * The screen keeps which question is shown, the picked choice, the score and whether the quiz is
 * over. Picking a choice reveals the answer and shows a button that moves to the next question or,
 * on the last one, to the score.
 */
package com.tellatia.app.ui.anki

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tellatia.app.domain.AnkiCard
import com.tellatia.app.domain.AppLanguage
import com.tellatia.app.ui.components.PracticeScaffold

import kotlin.math.min

/** Multiple-choice hanzi quiz over the user's Anki deck. */
@Composable
fun AnkiQuizScreen(
    cards: List<AnkiCard>,
    language: AppLanguage,
    onClose: () -> Unit,
) {
    // Keyed on both cards and language, so switching language reshuffles the deck and builds a new
    // quiz, which also resets the counters below.
    val questions = remember(cards, language) { buildQuiz(cards, language) }
    // These counters are keyed on questions, so a rebuilt quiz starts again from its first question.
    var index by remember(questions) { mutableIntStateOf(0) }
    var selected by remember(questions) { mutableStateOf<Int?>(null) }
    var correct by remember(questions) { mutableIntStateOf(0) }
    var finished by remember(questions) { mutableStateOf(false) }

    PracticeScaffold(title = "Quiz", onClose = onClose) { padding ->
        when {
            // Only reached when buildQuiz returned nothing, which happens when there are fewer
            // than two cards.
            questions.isEmpty() ->
                Column(Modifier.padding(padding).padding(24.dp)) {
                    Text(
                        when (language) {
                            AppLanguage.PORTUGUESE -> "Quiz precisa de pelo menos 2 cards."
                            AppLanguage.SPANISH -> "El quiz necesita al menos 2 tarjetas."
                            else -> "Quiz needs at least 2 cards."
                        },
                    )
                }
            finished -> Column(
                Modifier.padding(padding).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    when (language) {
                        AppLanguage.PORTUGUESE -> "Resultado"
                        AppLanguage.SPANISH -> "Resultado"
                        else -> "Result"
                    },
                    style = MaterialTheme.typography.titleLarge,
                )
                // Shows the score against the number of questions, e.g. 7 right out of 10
                // questions gives "7 / 10".
                Text("$correct / ${questions.size}")
                Button(onClick = onClose, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        when (language) {
                            AppLanguage.PORTUGUESE -> "Fechar"
                            AppLanguage.SPANISH -> "Cerrar"
                            else -> "Close"
                        },
                    )
                }
            }
            else -> {
                // index stays in range: it starts at 0, and the Next button only increments it
                // while index + 1 is below questions.size.
                val q = questions[index]
                Column(
                    Modifier.fillMaxSize().padding(padding).padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Progress counts from one, so index 2 of ten questions shows "3/10".
                    Text("${index + 1}/${questions.size}")
                    Text(
                        q.prompt,
                        fontSize = if (q.kind == QuizKind.GlyphToMeaning) 56.sp else 22.sp,
                    )
                    // Pinyin is shown under a glyph prompt only: PinyinToMeaning already shows it as
                    // the prompt, and in MeaningToGlyph it would match the right choice's pinyin.
                    if (q.kind == QuizKind.GlyphToMeaning) {
                        Text(q.card.pinyin, color = MaterialTheme.colorScheme.primary)
                    }
                    // Before an answer every choice uses the outline colour. Afterwards the right
                    // choice turns primary, a wrong pick turns error, and the rest keep the
                    // outline. The value is applied as the text colour.
                    q.choices.forEachIndexed { i, choice ->
                        val isCorrect = i == q.correctIndex
                        val revealed = selected != null
                        val border = when {
                            !revealed -> MaterialTheme.colorScheme.outline
                            isCorrect -> MaterialTheme.colorScheme.primary
                            i == selected -> MaterialTheme.colorScheme.error
                            else -> MaterialTheme.colorScheme.outline
                        }
                        OutlinedButton(
                            onClick = {
                                if (selected == null) {
                                    // The null check and the disabled state both allow only one
                                    // answer per question, so correct can rise at most once per
                                    // question.
                                    selected = i
                                    if (i == q.correctIndex) correct++
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = selected == null,
                        ) {
                            Text(
                                if (q.kind == QuizKind.MeaningToGlyph) {
                                    // choicePinyin lines up with choices by position. getOrNull
                                    // and orEmpty turn a missing list or entry into an empty
                                    // string, and a blank pinyin then shows the glyph alone.
                                    val py = q.choicePinyin?.getOrNull(i).orEmpty()
                                    if (py.isBlank()) choice else "$choice\n$py"
                                } else {
                                    choice
                                },
                                color = border,
                            )
                        }
                    }
                    if (selected != null) {
                        // The same index + 1 >= questions.size test picks both the action and the
                        // label, so the last question's button ends the quiz instead of advancing.
                        Button(
                            onClick = {
                                if (index + 1 >= questions.size) finished = true
                                else {
                                    index++
                                    selected = null
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                when {
                                    index + 1 >= questions.size -> when (language) {
                                        AppLanguage.PORTUGUESE -> "Ver resultado"
                                        AppLanguage.SPANISH -> "Ver resultado"
                                        else -> "See result"
                                    }
                                    else -> when (language) {
                                        AppLanguage.PORTUGUESE -> "Próxima"
                                        AppLanguage.SPANISH -> "Siguiente"
                                        else -> "Next"
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A card's question kind comes from its position in the shuffled pool. With three kinds, positions
 * 0, 3, 6 and 9 get the first kind and position 4 gets the second. Wrong answers come from every
 * card, not only the pool, so a ten-question quiz over a large deck can offer meanings of cards it
 * never asks about.
 */
private fun buildQuiz(cards: List<AnkiCard>, language: AppLanguage): List<QuizQ> {
    if (cards.size < 2) return emptyList()
    // Caps the quiz at ten questions. A four-card deck gives min(10, 4) = 4, so every card is
    // asked once in random order.
    val pool = cards.shuffled().take(min(10, cards.size))
    val kinds = QuizKind.entries
    return pool.mapIndexedNotNull { idx, card ->
        val kind = kinds[idx % kinds.size]
        when (kind) {
            QuizKind.GlyphToMeaning -> {
                val correct = card.meaning(language)
                // Pairs each meaning with its pinyin, and then only the pinyin is dropped for this
                // kind. Only distractors must be non-blank, so a card with a blank meaning is
                // still asked. When every other card shares the correct meaning, the list ends up
                // with only the right answer.
                val others = cards
                    .map { it.meaning(language) to it.pinyin }
                    .filter { it.first != correct && it.first.isNotBlank() }
                    .distinctBy { it.first }
                    .shuffled()
                    .take(3)
                    .toMutableList()
                // The right answer is appended after the cut to three, so a question has between
                // one and four choices, and shuffling moves it off the last slot.
                others.add(correct to card.pinyin)
                others.shuffle()
                // The filter removed every other entry equal to the right meaning, so exactly one
                // entry matches here.
                val ci = others.indexOfFirst { it.first == correct }
                if (ci < 0) null
                else QuizQ(
                    card = card,
                    kind = kind,
                    prompt = card.character,
                    choices = others.map { it.first },
                    choicePinyin = null,
                    correctIndex = ci,
                )
            }
            QuizKind.PinyinToMeaning -> {
                val correct = card.meaning(language)
                val others = cards
                    .map { it.meaning(language) to it.pinyin }
                    .filter { it.first != correct && it.first.isNotBlank() }
                    .distinctBy { it.first }
                    .shuffled()
                    .take(3)
                    .toMutableList()
                others.add(correct to card.pinyin)
                others.shuffle()
                val ci = others.indexOfFirst { it.first == correct }
                if (ci < 0) null
                else QuizQ(
                    card = card,
                    kind = kind,
                    prompt = card.pinyin,
                    choices = others.map { it.first },
                    choicePinyin = null,
                    correctIndex = ci,
                )
            }
            QuizKind.MeaningToGlyph -> {
                // Works like the meaning kinds with the roles swapped. distinctBy runs before the
                // shuffle, so when several cards share a character, the pinyin kept is that of the
                // first such card in deck order.
                val correctChar = card.character
                val others = cards
                    .map { it.character to it.pinyin }
                    .filter { it.first != correctChar && it.first.isNotBlank() }
                    .distinctBy { it.first }
                    .shuffled()
                    .take(3)
                    .toMutableList()
                others.add(correctChar to card.pinyin)
                others.shuffle()
                val ci = others.indexOfFirst { it.first == correctChar }
                if (ci < 0) null
                else QuizQ(
                    card = card,
                    kind = kind,
                    prompt = card.meaning(language),
                    choices = others.map { it.first },
                    choicePinyin = others.map { it.second },
                    correctIndex = ci,
                )
            }
        }
    }
}
