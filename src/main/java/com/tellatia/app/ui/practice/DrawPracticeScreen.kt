/*
 * Collects freehand strokes on a square canvas over a faint guide character, smoothing each point
 * while the finger moves and cleaning up each finished stroke. On save, the strokes are drawn into
 * a 512×512 bitmap and scored against the character's traditional and simplified forms. The bitmap
 * and scores then go to onSave, or to onReplace in replace mode, along with a callback that
 * reports a message back. When that reply counts as success, the screen closes after a short
 * delay. All state is remembered Compose state, and every edit (new stroke, undo, clear, script
 * switch) clears the shown score and message.
 */
package com.tellatia.app.ui.practice

import android.graphics.Bitmap
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Paint
import android.graphics.Path as AndroidPath
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellatia.app.domain.AppLanguage
import com.tellatia.app.domain.Ideogram
import com.tellatia.app.practice.DrawingScorer
import com.tellatia.app.practice.StrokeBeautifier
import com.tellatia.app.ui.components.PracticeScaffold
import com.tellatia.app.ui.theme.fromHex
import kotlinx.coroutines.delay

/**
 * Draw the character on a canvas, then save it as an Anki card and close
 * after a successful save. The score is shown for feedback.
 */
@Composable
fun DrawPracticeScreen(
    ideogram: Ideogram,
    brushHex: String,
    language: AppLanguage,
    canSave: Boolean,
    replaceCardId: String? = null,
    replaceScriptTraditional: Boolean = true,
    onSave: (bitmap: Bitmap, traditionalAcc: Int, simplifiedAcc: Int, (String) -> Unit) -> Unit,
    onReplace: ((bitmap: Bitmap, accuracy: Int, (String) -> Unit) -> Unit)? = null,
    onClose: () -> Unit,
) {
    // Replace mode depends only on replaceCardId being non-null; the id itself is not read
    // anywhere else here.
    val isReplace = replaceCardId != null
    // Finished strokes as lists of canvas-pixel points; the list is always replaced rather than
    // mutated, so Compose sees each change and redraws.
    var strokes by remember { mutableStateOf<List<List<Offset>>>(emptyList()) }
    // The stroke being drawn right now; it is empty whenever no drag is in progress.
    var current by remember { mutableStateOf<List<Offset>>(emptyList()) }
    var message by remember { mutableStateOf<String?>(null) }
    var messageOk by remember { mutableStateOf(false) }
    // A value of -1 means "no score to show"; the label below is rendered only when accuracy is at
    // least 0.
    var accuracy by remember { mutableFloatStateOf(-1f) }
    // Stays zero until the drawing box is first laid out; saveCard refuses to run while the width
    // is 0, and renderStrokes divides by this size.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    var showGuide by remember { mutableStateOf(true) }
    // In replace mode the starting script follows the card being replaced; otherwise it is
    // traditional. Because remember has no key, later changes to replaceScriptTraditional do not
    // reset it.
    var useTraditional by remember {
        mutableStateOf(if (isReplace) replaceScriptTraditional else true)
    }
    // Blocks a second submission while a save is in flight; it is cleared by the save callbacks or
    // by the free-limit branch.
    var saving by remember { mutableStateOf(false) }
    val bg = Color.White
    val brush = Color.fromHex(brushHex)
    // The guide character is both what is drawn faintly on the canvas and the one whose score is
    // shown as accuracy.
    val guide = if (useTraditional) ideogram.traditional else ideogram.simplified
    val title = when {
        isReplace -> when (language) {
            AppLanguage.PORTUGUESE -> "Redesenhar"
            AppLanguage.SPANISH -> "Redibujar"
            else -> "Redraw"
        }
        else -> when (language) {
            AppLanguage.PORTUGUESE -> "Desenhar"
            AppLanguage.SPANISH -> "Dibujar"
            else -> "Draw"
        }
    }

    // Returns at once if nothing is drawn, the canvas has not been measured yet, or a save is
    // already pending.
    fun saveCard() {
        if (strokes.isEmpty() || canvasSize.width == 0 || saving) return
        saving = true
        val bmp = renderStrokes(strokes, canvasSize, brushHex)
        // Score against the guide and both scripts; a low score still allows saving.
        val accGuide = DrawingScorer.score(bmp, guide)
        val accTrad = DrawingScorer.score(bmp, ideogram.traditional)
        // Characters without a distinct simplified form reuse the traditional score, so the two
        // values passed on are then equal.
        val accSimp = if (ideogram.hasDistinctScripts)
            DrawingScorer.score(bmp, ideogram.simplified) else accTrad
        accuracy = accGuide.toFloat()
        // The warning appears only when both scripts score under 40. For example, traditional 35
        // and simplified 45 gives no warning; in either case the save continues.
        if (accTrad < 40 && accSimp < 40) {
            message = when (language) {
                AppLanguage.PORTUGUESE -> "Baixo — continue praticando (ainda pode salvar)."
                AppLanguage.SPANISH -> "Bajo — sigue practicando (aún puedes guardar)."
                else -> "Low — keep practicing (you can still save)."
            }
            messageOk = false
        }
        // Replace skips the canSave check and sends only the score of the selected script. Its
        // callback always marks the message as a success, which triggers the auto-close.
        if (isReplace) {
            val acc = if (useTraditional) accTrad else accSimp
            onReplace?.invoke(bmp, acc) { msg ->
                message = msg
                messageOk = true
                saving = false
            }
            return
        }
        // No callback runs on this path, so saving is cleared here directly. The message shows in
        // the error colour and the screen stays open.
        if (!canSave) {
            message = when (language) {
                AppLanguage.PORTUGUESE -> "Grátis: 1 Anki/dia."
                AppLanguage.SPANISH -> "Gratis: 1 Anki/día."
                else -> "Free: 1 Anki/day."
            }
            messageOk = false
            saving = false
            return
        }
        // Success is judged from the reply text: a reply containing "Free" or "Grátis" (any case)
        // counts as a failure and keeps the screen open. Any other reply closes it.
        onSave(bmp, accTrad, accSimp) { msg ->
            message = msg
            messageOk = !msg.contains("Free", ignoreCase = true) && !msg.contains("Grátis", ignoreCase = true)
            saving = false
        }
    }

    // Close shortly after a successful save or replace
    LaunchedEffect(messageOk, message) {
        // The effect restarts whenever either key changes. Drawing a stroke or clearing during the
        // 900 ms wait sets messageOk to false and cancels the pending close; undo does the same by
        // clearing the message.
        if (messageOk && message != null) {
            delay(900)
            onClose()
        }
    }

    PracticeScaffold(title, onClose) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The script picker appears only for characters with two forms. Switching discards the
            // drawing and score, because the guide and the score it is judged against both change.
            if (ideogram.hasDistinctScripts) {
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    SegmentedButton(
                        selected = useTraditional,
                        onClick = {
                            useTraditional = true
                            strokes = emptyList(); current = emptyList(); message = null; accuracy = -1f
                        },
                        shape = SegmentedButtonDefaults.itemShape(0, 2),
                    ) { Text(ideogram.traditional) }
                    SegmentedButton(
                        selected = !useTraditional,
                        onClick = {
                            useTraditional = false
                            strokes = emptyList(); current = emptyList(); message = null; accuracy = -1f
                        },
                        shape = SegmentedButtonDefaults.itemShape(1, 2),
                    ) { Text(ideogram.simplified) }
                }
            } else {
                // With a single form there is nothing to choose, so that form is shown as a large
                // heading instead.
                Text(
                    ideogram.traditional,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    fontSize = 36.sp,
                )
            }
            Text(
                ideogram.pinyin,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )

            // Drawing canvas with adjustable guide
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .shadow(8.dp, RoundedCornerShape(20.dp))
                    .clip(RoundedCornerShape(20.dp))
                    .background(bg)
                    .onSizeChanged { canvasSize = it }
                    .pointerInput(Unit) {
                        // A drag starts a new current stroke at the touch point, and each move
                        // appends a smoothed point. On drag end the stroke is passed through
                        // StrokeBeautifier.beautify, added to strokes, and any earlier score or
                        // message is cleared.
                        detectDragGestures(
                            onDragStart = { start -> current = listOf(start) },
                            onDragEnd = {
                                if (current.isNotEmpty()) strokes = strokes + listOf(StrokeBeautifier.beautify(current))
                                current = emptyList()
                                accuracy = -1f
                                message = null
                                messageOk = false
                            },
                        ) { change, _ ->
                            change.consume()
                            // Smooths each point as it comes, building a new list so the state
                            // change triggers a redraw.
                            current = StrokeBeautifier.liveSmoothAppend(current, change.position)
                        }
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                if (showGuide) {
                    // The font size is 55% of the canvas pixel width divided by 3, clamped to
                    // 96–180 and used as sp. For example, a width of 1080 gives 198, clamped to
                    // 180; a width of 420 gives 77, raised to 96.
                    Text(
                        guide,
                        fontSize = (canvasSize.width * 0.55f / 3f).coerceIn(96f, 180f).sp,
                        color = Color.Black.copy(alpha = 0.10f),
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // The in-progress stroke is drawn together with the finished ones, so the line
                    // appears live under the finger.
                    val all = strokes + (if (current.isNotEmpty()) listOf(current) else emptyList())
                    all.forEach { s ->
                        if (s.size >= 2) {
                            // Strokes with fewer than two points are skipped. Each remaining
                            // stroke is drawn twice: a 16 px translucent halo first, then a 12 px
                            // solid line on top.
                            drawPath(
                                path = pathOf(s),
                                color = brush.copy(alpha = 0.14f),
                                style = Stroke(width = 16f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                            )
                            drawPath(
                                path = pathOf(s),
                                color = brush,
                                style = Stroke(width = 12f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                            )
                        }
                    }
                }
            }

            // Tools: guide toggle + undo + clear (icons)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    when (language) {
                        AppLanguage.PORTUGUESE -> "Guia"
                        AppLanguage.SPANISH -> "Guía"
                        else -> "Guide"
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                Switch(checked = showGuide, onCheckedChange = { showGuide = it })
                Spacer(Modifier.weight(1f))
                // Undo removes only the most recent finished stroke. It does not touch a stroke
                // still being dragged and leaves messageOk as it is.
                IconButton(
                    onClick = {
                        if (strokes.isNotEmpty()) {
                            strokes = strokes.dropLast(1)
                            accuracy = -1f
                            message = null
                        }
                    },
                    enabled = strokes.isNotEmpty(),
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.Undo,
                        contentDescription = null,
                    )
                }
                // Unlike undo, clear also drops any in-progress stroke and resets messageOk. It
                // stays enabled while a drag is under way.
                FilterChip(
                    selected = false,
                    onClick = {
                        strokes = emptyList(); current = emptyList()
                        message = null; accuracy = -1f; messageOk = false
                    },
                    label = {
                        Icon(
                            Icons.Default.Delete,
                            contentDescription = when (language) {
                                AppLanguage.PORTUGUESE -> "Apagar tudo"
                                AppLanguage.SPANISH -> "Borrar todo"
                                else -> "Clear all"
                            },
                            modifier = Modifier.heightIn(max = 18.dp),
                        )
                    },
                    enabled = strokes.isNotEmpty() || current.isNotEmpty(),
                )
            }

            // Shows the guide-script score from the last save attempt; any edit hides it again by
            // setting accuracy back to -1.
            if (accuracy >= 0f) {
                Text(
                    text = accuracyLabel(accuracy.toInt(), language),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Messages are shown in the primary colour when judged a success and in the error
            // colour otherwise, including the low-score warning.
            message?.let {
                Text(
                    it,
                    color = if (messageOk) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // The button mirrors only two of saveCard's guards; saveCard still checks the canvas
            // size itself.
            Button(
                onClick = { saveCard() },
                modifier = Modifier.fillMaxWidth(),
                enabled = strokes.isNotEmpty() && !saving,
            ) {
                Icon(
                    Icons.Default.Save,
                    contentDescription = null,
                    modifier = Modifier.padding(end = 8.dp),
                )
                Text(
                    if (isReplace) {
                        when (language) {
                            AppLanguage.PORTUGUESE -> "Substituir anki"
                            AppLanguage.SPANISH -> "Reemplazar anki"
                            else -> "Replace anki"
                        }
                    } else {
                        when (language) {
                            AppLanguage.PORTUGUESE -> "Salvar anki"
                            AppLanguage.SPANISH -> "Guardar anki"
                            else -> "Save anki"
                        }
                    },
                )
            }
        }
    }
}

/**
 * Draws straight segments from point to point starting at the first point. An empty list would
 * make first() throw, but callers pass only strokes of two or more points.
 */
private fun pathOf(stroke: List<Offset>): Path = Path().apply {
    moveTo(stroke.first().x, stroke.first().y)
    stroke.drop(1).forEach { lineTo(it.x, it.y) }
}

/**
 * Scores of 80 and above read as excellent and 55–79 as good; anything lower reads as keep going.
 * For example, 79 gives "Good — 79%".
 */
private fun accuracyLabel(value: Int, language: AppLanguage): String = when {
    value >= 80 -> when (language) {
        AppLanguage.PORTUGUESE -> "Excelente — $value%"
        AppLanguage.SPANISH -> "Excelente — $value%"
        else -> "Excellent — $value%"
    }
    value >= 55 -> when (language) {
        AppLanguage.PORTUGUESE -> "Bom — $value%"
        AppLanguage.SPANISH -> "Bien — $value%"
        else -> "Good — $value%"
    }
    else -> when (language) {
        AppLanguage.PORTUGUESE -> "Continue — $value%"
        AppLanguage.SPANISH -> "Sigue — $value%"
        else -> "Keep going — $value%"
    }
}

/** Renders canvas strokes to a white bitmap for scoring/saving. */
private fun renderStrokes(strokes: List<List<Offset>>, size: IntSize, hex: String): Bitmap {
    // The output is always 512×512 whatever the canvas size. Points are scaled separately on x and
    // y to fill it.
    val w = 512
    val h = 512
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = AndroidCanvas(bmp)
    canvas.drawColor(android.graphics.Color.WHITE)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The hex string is accepted with or without a leading "#". Color.parseColor throws
        // IllegalArgumentException if it cannot parse the string.
        color = android.graphics.Color.parseColor("#${hex.removePrefix("#")}")
        style = Paint.Style.STROKE
        // The width is 14 canvas pixels scaled into bitmap space; for a 1024 px wide canvas that
        // is 512 × 14 / 1024 = 7 px. The width is clamped to at least 1 so this division never
        // divides by zero.
        strokeWidth = (w * 14f / size.width.coerceAtLeast(1))
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    // These scale factors divide by the raw canvas size; saveCard has already checked that the
    // width is non-zero.
    val sx = w.toFloat() / size.width
    val sy = h.toFloat() / size.height
    for (s in strokes) {
        // Single-point strokes are skipped here too, so the bitmap matches what the on-screen
        // canvas showed.
        if (s.size < 2) continue
        val p = AndroidPath().apply {
            moveTo(s.first().x * sx, s.first().y * sy)
            for (pt in s.drop(1)) lineTo(pt.x * sx, pt.y * sy)
        }
        canvas.drawPath(p, paint)
    }
    return bmp
}
