/*
 * Renders the flashcard deck screen: a fluency summary card, review and quiz buttons, difficulty
 * filter chips and a list of deck rows. AnkiScreen collects settings and cards from the view model
 * as state. Local remembered state then picks one of three views: the quiz, a single-card review,
 * or the deck list. Grading a card in review sends the chosen quality to vm.review and clears the
 * local review state, so the list shows again. FluencyCard, AnkiDeckRow and DifficultyBadge hold
 * no state and draw only from their arguments, plus the clock for due labels.
 */
package com.tellatia.app.ui.anki

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tellatia.app.AppViewModel
import com.tellatia.app.domain.AnkiCard
import com.tellatia.app.domain.AnkiDifficulty
import com.tellatia.app.domain.AnkiDifficultyFilter
import com.tellatia.app.domain.AppLanguage
import com.tellatia.app.domain.FluencyGoals
import com.tellatia.app.domain.FluencyProgress

/**
 * Entry composable for the deck screen. It returns early into the quiz or review view, so only one
 * of the three views is in the composition at a time, and the deck list is built only when neither
 * is active.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnkiScreen(vm: AppViewModel) {
    // collectAsState recomposes this screen on every new emission, so the due list, the filter
    // results and the fluency figures below are rebuilt from the latest cards and settings.
    val settings by vm.settings.collectAsState()
    val cards by vm.cards.collectAsState()
    // Because of the remember keys, vm.fluency() runs again only when the card list or the weekly
    // new-card goal changes; changing other settings, such as language, reuses the cached
    // progress.
    val fluency = remember(cards, settings.fluencyWeeklyNewGoal) { vm.fluency() }
    // The card opened for review. A non-null value replaces the whole screen with the review view
    // until a grade or back action sets it to null again.
    var reviewCard by remember { mutableStateOf<AnkiCard?>(null) }
    var showQuiz by remember { mutableStateOf(false) }
    // Plain remember, not rememberSaveable, so the selected filter goes back to ALL after a
    // configuration change or when the screen leaves composition.
    var filter by remember { mutableStateOf(AnkiDifficultyFilter.ALL) }

    // A card is due when its due time is at or before now, so equal timestamps count as due. This
    // is recomputed on each recomposition and not remembered, so time passing alone does not
    // refresh the count until something else recomposes.
    val due = cards.filter { it.dueAtEpochMs <= System.currentTimeMillis() }
    val filtered = remember(cards, filter) { cards.filter { filter.matches(it) } }
    // The quiz falls back to the whole deck when the filter leaves fewer than two cards
    val quizPool = if (filtered.size >= 2) filtered else cards
    val lang = settings.language
    val accent = MaterialTheme.colorScheme.primary

    // The size check is repeated here because quizPool can still hold fewer than two cards when
    // the whole deck is that small. For example, with a filter matching 1 card in a 5-card deck,
    // the pool is all 5 cards. With a 1-card deck, the pool is 1 card and the list is shown
    // instead.
    if (showQuiz && quizPool.size >= 2) {
        AnkiQuizScreen(quizPool, lang) { showQuiz = false }
        // The quiz check comes before the review check, so if both flags were set the quiz wins.
        return
    }

    // The review view receives the card id rather than the card. Grading calls vm.review with that
    // id and the quality, then closes the view. The back callback only closes it without recording
    // anything.
    reviewCard?.let {
        AnkiReviewScreen(
            it.id,
            vm,
            lang,
            { q -> vm.review(it.id, q); reviewCard = null },
            { reviewCard = null },
        )
        return
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("Anki") },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
        )
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The fluency card is the first item even when the deck is empty, so progress is
            // always visible.
            item { FluencyCard(fluency, accent, lang) }
            if (cards.isEmpty()) item {
                Text(
                    when (lang) {
                        AppLanguage.PORTUGUESE -> "Nenhum cartão ainda"
                        AppLanguage.SPANISH -> "Aún no hay tarjetas"
                        else -> "No cards yet"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            else {
                item {
                    // due.first() cannot throw here because the button is disabled when due is
                    // empty. due keeps deck order, so this opens the first due card in list order,
                    // not necessarily the one due earliest.
                    Button(
                        onClick = { reviewCard = due.first() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = due.isNotEmpty(),
                        colors = ButtonDefaults.buttonColors(containerColor = accent),
                    ) {
                        Text(
                            when (lang) {
                                AppLanguage.PORTUGUESE -> "Revisar (${due.size})"
                                AppLanguage.SPANISH -> "Repasar (${due.size})"
                                else -> "Review (${due.size})"
                            }
                        )
                    }
                }
                item {
                    // Enabled at two or more cards, matching the quizPool fallback: any deck this
                    // size gives a pool of at least two, whatever the filter.
                    OutlinedButton(
                        onClick = { showQuiz = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = cards.size >= 2,
                    ) {
                        Text(
                            when (lang) {
                                AppLanguage.PORTUGUESE -> "Questionário"
                                AppLanguage.SPANISH -> "Cuestionario"
                                else -> "Quiz"
                            },
                            color = accent,
                        )
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each filter entry is matched to the AnkiDifficulty with the same enum
                        // name. An entry with no such difficulty gets null, so it shows the
                        // localized "all" label and default chip colors instead of
                        // difficulty-tinted ones.
                        AnkiDifficultyFilter.entries.forEach { f ->
                            val diff = AnkiDifficulty.entries.firstOrNull { it.name == f.name }
                            FilterChip(
                                selected = filter == f,
                                onClick = { filter = f },
                                label = {
                                    Text(
                                        diff?.chinese ?: when (lang) {
                                            AppLanguage.PORTUGUESE -> "Todos"
                                            AppLanguage.SPANISH -> "Todos"
                                            else -> "All"
                                        }
                                    )
                                },
                                colors = if (diff != null) chipColors(diff) else FilterChipDefaults.filterChipColors(),
                            )
                        }
                    }
                }
                // The rows are keyed by card id so row state follows a card when the list changes.
                // A LazyColumn throws on duplicate keys, so ids must be unique within the filtered
                // list.
                if (filtered.isEmpty()) item {
                    Text(
                        when (lang) {
                            AppLanguage.PORTUGUESE -> "Nenhum cartão com este filtro"
                            AppLanguage.SPANISH -> "Ninguna tarjeta con este filtro"
                            else -> "No cards match this filter"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                else items(filtered, key = { it.id }) { c ->
                    AnkiDeckRow(c, lang, accent) { reviewCard = c }
                }
            }
            // Trailing space so the last row does not sit flush against the bottom edge.
            item { Spacer(Modifier.height(12.dp)) }
        }
    }
}

/**
 * Tints a filter chip with its difficulty color. The label always uses the full color, while the
 * container uses 10% alpha when unselected and 22% when selected, so selection shows as a darker
 * fill.
 */
@Composable
private fun chipColors(diff: AnkiDifficulty): SelectableChipColors = FilterChipDefaults.filterChipColors(
    containerColor = Color(diff.colorArgb).copy(alpha = 0.1f),
    labelColor = Color(diff.colorArgb),
    selectedContainerColor = Color(diff.colorArgb).copy(alpha = 0.22f),
    selectedLabelColor = Color(diff.colorArgb),
)

/**
 * Summary card for fluency progress: a ring with the current tier glyph, the learned count against
 * the target, a percentage, a strip of all tiers, the next-tier threshold and the weekly new-card
 * goal.
 */
@Composable
private fun FluencyCard(fluency: FluencyProgress, accent: Color, lang: AppLanguage) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(
                Brush.linearGradient(
                    listOf(accent.copy(alpha = 0.14f), MaterialTheme.colorScheme.onSurface.copy(alpha = 0.04f))
                )
            )
            .border(1.dp, accent.copy(alpha = 0.22f), RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Two borders are drawn on the same circle: a faint 18% track, then a ring whose alpha
            // equals fluency.fraction. Progress is therefore shown by ring intensity, not by arc
            // length; for example, a fraction of 0.5 draws the outer ring at half opacity.
            Box(Modifier.size(72.dp).clip(androidx.compose.foundation.shape.CircleShape)
                .border(6.dp, accent.copy(alpha = 0.18f), androidx.compose.foundation.shape.CircleShape)
                .border(
                    6.dp, accent.copy(alpha = fluency.fraction),
                    androidx.compose.foundation.shape.CircleShape,
                ),
                contentAlignment = Alignment.Center,
            ) { Text(fluency.tier.glyph, fontSize = 28.sp) }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    when (lang) {
                        AppLanguage.PORTUGUESE -> "Fluência"
                        AppLanguage.SPANISH -> "Fluidez"
                        else -> "Fluency"
                    },
                    style = MaterialTheme.typography.labelMedium,
                )
                // Only the first character is uppercased, so an id "abc" shows as "Abc" and the
                // rest is unchanged.
                Text(fluency.tier.id.replaceFirstChar { it.uppercase() }, style = MaterialTheme.typography.titleLarge)
                Text("${fluency.learnedCount} / ${fluency.target}")
            }
            Column(horizontalAlignment = Alignment.End) {
                // toInt truncates toward zero, so a fraction of 0.996 shows 99%; the label reads
                // 100% only once the fraction reaches 1.0.
                Text(
                    "${(fluency.fraction * 100).toInt()}%",
                    color = accent, fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    when (lang) {
                        AppLanguage.PORTUGUESE -> "nível"
                        AppLanguage.SPANISH -> "nivel"
                        else -> "rank"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Every tier from FluencyGoals is listed. The current one is picked out by equality
            // with fluency.tier and drawn with a stronger background than the rest.
            items(FluencyGoals.tiers) { tier ->
                Text(
                    "${tier.glyph} ${tier.id}",
                    Modifier.clip(RoundedCornerShape(50))
                        .background(accent.copy(alpha = if (tier == fluency.tier) 0.22f else 0.06f))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // The threshold line is omitted when nextTierMin is null.
        fluency.nextTierMin?.let { next ->
            Text(
                when (lang) {
                    AppLanguage.PORTUGUESE -> "Próximo nível em $next"
                    AppLanguage.SPANISH -> "Próximo nivel en $next"
                    else -> "Next tier at $next"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(accent.copy(alpha = 0.1f))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.LocalFireDepartment, null, Modifier.size(18.dp), tint = accent)
                Spacer(Modifier.width(6.dp))
                Text(
                    when (lang) {
                        AppLanguage.PORTUGUESE -> "Novos na semana ${fluency.newThisWeek}/${fluency.weeklyNewTarget}"
                        AppLanguage.SPANISH -> "Nuevos esta semana ${fluency.newThisWeek}/${fluency.weeklyNewTarget}"
                        else -> "New this week ${fluency.newThisWeek}/${fluency.weeklyNewTarget}"
                    },
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            // Progress is passed as a lambda, so the indicator reads weeklyNewFraction when it
            // draws.
            LinearProgressIndicator(
                progress = { fluency.weeklyNewFraction },
                Modifier.fillMaxWidth(),
                color = accent,
            )
        }
    }
}

/**
 * One clickable deck row showing the character tile, the script forms, the pinyin, the meaning in
 * the chosen language, the accuracy and a due label. Tapping a row opens that card for review
 * through onClick.
 */
@Composable
private fun AnkiDeckRow(card: AnkiCard, lang: AppLanguage, accent: Color, onClick: () -> Unit) {
    // The clock is read on each composition, so due labels can lag until the row recomposes.
    val now = System.currentTimeMillis()
    val dueLabel = if (card.dueAtEpochMs <= now) {
        when (lang) {
            AppLanguage.PORTUGUESE -> "agora"
            AppLanguage.SPANISH -> "ahora"
            else -> "now"
        }
    } else {
        // Days remaining are rounded up, so any positive remainder counts as a full day. For
        // example, 1.5 days gives 2d and 1 ms gives 1d, and the coercion keeps the label from
        // dropping below 1d.
        val days = kotlin.math.ceil((card.dueAtEpochMs - now) / 86_400_000.0).toInt().coerceAtLeast(1)
        when(lang) {
            AppLanguage.PORTUGUESE -> "em ${days}d"
            AppLanguage.SPANISH -> "en ${days}d"
            else -> "in ${days}d"
        }
    }
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface.copy(alpha = if (isSystemInDarkTheme()) 0.55f else 0.82f))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The character tile is white with black text in both light and dark themes.
        Box(
            Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)).background(Color.White),
            contentAlignment = Alignment.Center,
        ) { Text(card.character, fontSize = 26.sp, color = Color.Black) }

        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shows "traditional · simplified" only when the card has distinct script forms,
                // and otherwise the single character. One line with ellipsis keeps long forms from
                // pushing the badge out.
                Text(
                    if (card.hasDistinctScripts) "${card.traditional} · ${card.simplified}" else card.character,
                    fontSize = 20.sp, fontWeight = FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The badge appears only once the card has a recorded last difficulty.
                card.lastDifficulty?.let { DifficultyBadge(it) }
            }
            Text(card.pinyin, color = accent, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
            Text(
                card.meaning(lang),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Top) {
            // Accuracy is printed as stored, followed by a percent sign.
            Text("${card.accuracy}%", color = accent, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.titleMedium)
            Text(dueLabel, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Pill label with the difficulty's Chinese name, text in its color and a 16% alpha fill of the
 * same color. It is public, unlike the other helpers here.
 */
@Composable
fun DifficultyBadge(difficulty: AnkiDifficulty) {
    val c = Color(difficulty.colorArgb)
    Text(
        difficulty.chinese,
        Modifier.clip(RoundedCornerShape(50))
            .background(c.copy(alpha = 0.16f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = c, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium,
    )
}
