/*
 * Shows the daily ideogram screen. It collects settings and catalog from AppViewModel, derives
 * today's ideogram from them, and then either hands the whole screen to a speak or draw practice
 * flow or renders a scrolling study card. Two local flags, showSpeak and showDraw, choose the
 * mode: the card's buttons set them, and the practice screens' onClose lambdas clear them. The
 * card shows the glyphs, pinyin, meanings, an example, daily duties and practice actions, and
 * wires each control back to view-model calls. Private helpers build the duty and action rows,
 * pick localized strings and list meanings in the other languages.
 */
package com.tellatia.app.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellatia.app.AppViewModel
import com.tellatia.app.domain.AppLanguage
import com.tellatia.app.domain.Ideogram
import com.tellatia.app.domain.TodayIdeogramSource
import com.tellatia.app.ui.components.IdeogramGlyphPair
import com.tellatia.app.ui.practice.DrawPracticeScreen
import com.tellatia.app.ui.practice.SpeakPracticeScreen
import com.tellatia.app.ui.theme.TellatiaColors
import com.tellatia.app.ui.theme.tellatiaPanelColor
import com.tellatia.app.ui.theme.tellatiaSelectedChipColor

/**
 * The opt-in is needed because TopAppBar and the segmented buttons used below are experimental
 * Material 3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TodayScreen(vm: AppViewModel) {
    val settings by vm.settings.collectAsState()
    val catalog by vm.catalog.collectAsState()
    // The ideogram is recomputed only when the catalog or settings value changes. A source switch
    // or a catalog reload therefore re-picks it, while other recompositions reuse the cached
    // result. The result may be null, which the checks below handle.
    val ideogram = remember(catalog, settings) { vm.todayIdeogram() }
    // These flags are held with remember, so they last only while this composable stays in
    // composition. They are not saved across recreation.
    var showSpeak by remember { mutableStateOf(false) }
    var showDraw by remember { mutableStateOf(false) }
    val lang = settings.language

    val accent = MaterialTheme.colorScheme.primary
    val secondary = MaterialTheme.colorScheme.onSurfaceVariant

    // The practice screen replaces the card entirely, and the return stops the rest from
    // composing. If the ideogram is null while showSpeak is true, this branch is skipped and the
    // card's placeholder is shown instead.
    if (showSpeak && ideogram != null) {
        SpeakPracticeScreen(
            card = ideogram,
            language = lang,
            speak = { vm.speak(it) },
            onMatched = { vm.onSpeakMatched() },
            onClose = { showSpeak = false }
        )
        return
    }
    if (showDraw && ideogram != null) {
        // The brush colour and the Anki save permission are read on each recomposition. The draw
        // screen therefore always receives the current settings.
        val drawColor = settings.effectiveBrushHex
        val canAnki = vm.canSaveAnki()
        DrawPracticeScreen(
            ideogram = ideogram,
            brushHex = drawColor,
            language = lang,
            canSave = canAnki,
            onSave = { bmp, first, second, done ->
                vm.saveDrawing(ideogram, bmp, first, second, done)
            },
            onClose = { showDraw = false }
        )
        return
    }

    // The app bar sits outside the null check, so the title is still shown while no ideogram is
    // available.
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(label(lang, "Hoje", "Hoy", "Today"), fontWeight = FontWeight.SemiBold) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )

        if (ideogram == null) {
            // Column is an inline function, so this return exits TodayScreen itself and leaves
            // only the app bar and an ellipsis placeholder.
            Text("…", color = secondary, modifier = Modifier.padding(24.dp))
            return
        }

        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The two-way source picker appears only when independent streams are allowed.
            // Otherwise a fixed free-tier note takes its place.
            if (settings.allowsIndependentStreams) {
                val trackBg = tellatiaSelectedChipColor()
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    // itemShape(index, count) rounds only the outer corners of the pair. Selection
                    // follows settings.todaySource, so a click changes the highlight only once
                    // setTodaySource changes the settings flow, which also re-keys the remember
                    // above.
                    SegmentedButton(
                        selected = settings.todaySource == TodayIdeogramSource.WIDGET,
                        onClick = { vm.setTodaySource(TodayIdeogramSource.WIDGET) },
                        shape = SegmentedButtonDefaults.itemShape(0, 2),
                        colors = SegmentedButtonDefaults.colors(
                            activeContainerColor = trackBg,
                            activeContentColor = MaterialTheme.colorScheme.onSurface,
                            inactiveContainerColor = Color.Transparent,
                            inactiveContentColor = secondary
                        ),
                        label = { Text("Widget", maxLines = 1) }
                    )
                    SegmentedButton(
                        selected = settings.todaySource == TodayIdeogramSource.ISLAND,
                        onClick = { vm.setTodaySource(TodayIdeogramSource.ISLAND) },
                        shape = SegmentedButtonDefaults.itemShape(1, 2),
                        colors = SegmentedButtonDefaults.colors(
                            activeContainerColor = trackBg,
                            activeContentColor = MaterialTheme.colorScheme.onSurface,
                            inactiveContainerColor = Color.Transparent,
                            inactiveContentColor = secondary
                        ),
                        label = { Text("Live Activity", maxLines = 1) }
                    )
                }
            } else {
                Text(
                    label(lang, "Grátis: 1 ideograma/dia (第一)", "Gratis: 1 ideograma/día (第一)", "Free: 1 ideogram/day (第一)"),
                    color = secondary,
                    style = MaterialTheme.typography.labelMedium
                )
            }

            IdeogramGlyphPair(ideogram.traditional, ideogram.simplified, lang, glyphSize = 64f)

            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    label(lang, "Pinyin", "Pinyin", "Pinyin"),
                    color = secondary,
                    style = MaterialTheme.typography.labelSmall
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        ideogram.pinyin,
                        style = MaterialTheme.typography.titleMedium,
                        color = accent,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The speaker button speaks the traditional form, and the mic button opens
                    // speak practice for the same card.
                    IconButton(onClick = { vm.speak(ideogram.traditional) }) {
                        Icon(Icons.AutoMirrored.Filled.VolumeUp, null, tint = accent)
                    }
                    IconButton(onClick = { showSpeak = true }) {
                        Icon(Icons.Filled.Mic, null, tint = accent)
                    }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    label(lang, "Tradução", "Significado", "Meaning"),
                    color = secondary,
                    style = MaterialTheme.typography.labelSmall
                )
                // The meaning in the current app language is shown large. The lines below list the
                // other languages in smaller, muted text.
                Text(
                    ideogram.meanings.text(lang),
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium
                )
                // The arguments follow the helper's en, pt, es order, which differs from the pt,
                // es, en order used by label.
                otherMeanings(ideogram.meanings.en, ideogram.meanings.pt, ideogram.meanings.es, lang).forEach { line ->
                    Text(line, style = MaterialTheme.typography.bodySmall, color = secondary)
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    label(lang, "Exemplo", "Ejemplo", "Example"),
                    color = secondary,
                    style = MaterialTheme.typography.labelSmall
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight lets a long phrase wrap while keeping the speaker icon on screen
                    // at the row's end.
                    Text(ideogram.example.phrase, fontSize = 18.sp, modifier = Modifier.weight(1f))
                    IconButton(onClick = { vm.speak(ideogram.example.phrase) }) {
                        Icon(Icons.AutoMirrored.Filled.VolumeUp, null, modifier = Modifier.size(20.dp), tint = accent)
                    }
                }
                Text(ideogram.example.pinyin, style = MaterialTheme.typography.bodySmall, color = secondary)
                Text(ideogram.example.meanings.text(lang), style = MaterialTheme.typography.bodySmall, color = secondary)
            }

            Spacer(Modifier.height(4.dp))

            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(tellatiaPanelColor())
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    label(lang, "Obrigações de hoje", "Deberes de hoy", "Today's duties"),
                    color = secondary,
                    style = MaterialTheme.typography.labelSmall
                )
                // The speak duty and the Speak action further down are both gated on this same
                // setting, so they appear or disappear together.
                if (settings.speakDailyObligationEnabled) {
                    DutyRow(
                        title = label(lang, "Falar o ideograma de hoje", "Decir el ideograma de hoy", "Say today's ideogram"),
                        done = vm.speakDoneToday(),
                        accent = accent,
                        onClick = { showSpeak = true }
                    )
                }
                // The label shows saved-today over the goal. For example, 2 saved with a goal of 3
                // reads "(2/3)" and is not done, and 3 of 3 is done. With a goal of 0, the duty
                // counts as done whenever savedToday() is not negative.
                DutyRow(
                    title = label(
                        lang,
                        "Desenhar e salvar Anki (${vm.savedToday()}/${settings.ankiDailyGoal})",
                        "Dibujar y guardar Anki (${vm.savedToday()}/${settings.ankiDailyGoal})",
                        "Draw & save Anki (${vm.savedToday()}/${settings.ankiDailyGoal})"
                    ),
                    done = vm.savedToday() >= settings.ankiDailyGoal,
                    accent = accent,
                    onClick = { showDraw = true }
                )
            }

            // The spacer takes all free width, which pushes the star and point total to the row's
            // end.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    label(lang, "Prática", "Práctica", "Practice"),
                    color = secondary,
                    style = MaterialTheme.typography.labelSmall
                )
                Spacer(Modifier.weight(1f))
                Icon(Icons.Filled.Star, null, modifier = Modifier.size(16.dp), tint = accent)
                Spacer(Modifier.width(4.dp))
                Text(
                    vm.practicePoints().toString(),
                    style = MaterialTheme.typography.labelLarge,
                    color = accent,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // Both actions have weight 1, so they split the width evenly. When speaking is
            // disabled, Draw fills the whole row.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                if (settings.speakDailyObligationEnabled) {
                    PracticeAction(
                        label = label(lang, "Falar", "Hablar", "Speak"),
                        icon = { Icon(Icons.Filled.Mic, null, tint = accent) },
                        accent = accent,
                        modifier = Modifier.weight(1f),
                        onClick = { showSpeak = true }
                    )
                }
                PracticeAction(
                    label = label(lang, "Desenhar", "Dibujar", "Draw"),
                    icon = { Icon(Icons.Filled.Draw, null, tint = accent) },
                    accent = accent,
                    modifier = Modifier.weight(1f),
                    onClick = { showDraw = true }
                )
            }
        }
    }
}

/**
 * Builds a rounded pill-shaped action whose fill is the accent colour at 12% alpha. The clip comes
 * before the background and the click handler, so both the fill and the ripple follow the rounded
 * corners. The caller's modifier is applied first, so weights set by the parent still work.
 * Content is the icon, an 8 dp gap, then the label in the accent colour.
 */
@Composable
private fun PracticeAction(
    label: String,
    icon: @Composable () -> Unit,
    accent: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Row(
        modifier
            .height(48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(accent.copy(alpha = 0.12f))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        icon()
        Spacer(Modifier.width(8.dp))
        Text(label, color = accent, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Builds one tappable duty line. The done flag switches the leading icon from an empty circle to a
 * check in the success colour. It also switches the trailing mark from an accent arrow to a green
 * tick. The weighted title fills the middle, which keeps that mark at the row's end.
 */
@Composable
private fun DutyRow(
    title: String,
    done: Boolean,
    accent: Color,
    onClick: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Icon(
            if (done) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
            null,
            tint = if (done) TellatiaColors.success else MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(title, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium)
        Text(
            if (done) "✓" else "→",
            color = if (done) TellatiaColors.success else accent,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Because this when is used as an expression, it must cover every AppLanguage value. A new
 * language would fail to compile until a string is supplied for it here.
 */
private fun label(lang: AppLanguage, pt: String, es: String, en: String) = when (lang) {
    AppLanguage.PORTUGUESE -> pt
    AppLanguage.SPANISH -> es
    AppLanguage.ENGLISH -> en
}

/**
 * Returns "displayName: text" lines for every language except the current one, in English,
 * Portuguese, Spanish order, and drops blank texts. A null Spanish meaning becomes empty and is
 * dropped. For example, with ENGLISH selected, pt "grande" and es null, the result is only the
 * Portuguese line.
 */
private fun otherMeanings(en: String, pt: String, es: String?, lang: AppLanguage): List<String> =
    listOf(
        AppLanguage.ENGLISH to en,
        AppLanguage.PORTUGUESE to pt,
        AppLanguage.SPANISH to (es ?: "")
    ).filter { (lng, text) -> lng != lang && text.isNotBlank() }
        .map { (lng, text) -> "${lng.displayName}: $text" }
