/*
 * Shows one Anki card, looked up by id in the view model's card list, where it can be graded and
 * edited. Every persistent change goes through the view model: comment, user examples, photo,
 * audio clip, drawing and deletion. The screen itself holds only the draft text, a status message,
 * the redraw flag and the live MediaRecorder and MediaPlayer, and the last two are released when
 * it leaves composition. Card details come from the cards flow, so edits appear once that flow
 * emits. Grades are passed up as a quality number through onGrade.
 */
package com.tellatia.app.ui.anki

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.tellatia.app.AppViewModel
import com.tellatia.app.domain.AnkiDifficulty
import com.tellatia.app.domain.AppLanguage
import com.tellatia.app.ui.components.PracticeScaffold
import com.tellatia.app.ui.practice.DrawPracticeScreen
import java.io.File
import kotlinx.coroutines.launch

/** One card: grade it, and edit its comment, photo, clip, own examples and drawing. */
@Composable
fun AnkiReviewScreen(
    cardId: String,
    vm: AppViewModel,
    language: AppLanguage,
    onGrade: (Int) -> Unit,
    onClose: () -> Unit,
) {
    // The card is looked up again on every emission, so a null card means its id is no longer in
    // the list.
    val cards by vm.cards.collectAsState()
    val settings by vm.settings.collectAsState()
    val catalog by vm.catalog.collectAsState()
    val card = cards.firstOrNull { it.id == cardId }
    // A deleted card closes the screen.
    LaunchedEffect(card == null) { if (card == null) onClose() }
    // Returning here skips everything below. The LaunchedEffect above, keyed on the null state, is
    // what calls onClose.
    if (card == null) return

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var redraw by remember { mutableStateOf(false) }
    // The comment draft is keyed on the card id. It is seeded once per card, so a comment changed
    // elsewhere does not replace text typed here.
    var comment by remember(card.id) { mutableStateOf(card.comment) }
    // The three example drafts start empty and are cleared only after a successful add.
    var phrase by remember { mutableStateOf("") }
    var pinyin by remember { mutableStateOf("") }
    var meaning by remember { mutableStateOf("") }
    // The message is shared by the blank-phrase check and the microphone denial, and only a
    // successful add clears it.
    var message by remember { mutableStateOf<String?>(null) }
    // The recorder and player are held in state so the button labels follow them: a non-null
    // recorder switches the record button to Stop.
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    // One fixed cache path is used, so each recording overwrites the last. The bytes are copied to
    // the view model after stopping.
    val clipFile = remember { File(context.cacheDir, "pronunciation.m4a") }
    // The effect runs once. onDispose reads the state at dispose time, so it releases whichever
    // recorder and player are live when the screen leaves.
    DisposableEffect(Unit) {
        onDispose {
            recorder?.release()
            player?.release()
        }
    }

    // MediaRecorder needs the source before the format and the encoder after it, with prepare
    // before start. If prepare or start throws, the exception reaches the click handler and
    // recorder stays null.
    fun startRecording() {
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setOutputFile(clipFile.absolutePath)
        r.prepare()
        r.start()
        // recorder is assigned only after start succeeds, so a failed start leaves the button in
        // record mode.
        recorder = r
    }

    fun stopRecording() {
        recorder?.let {
            // stop() throws when no valid audio has been captured, for example on a very short
            // tap. runCatching absorbs that so release still runs.
            runCatching { it.stop() }
            it.release()
        }
        recorder = null
        // The whole file is read into memory and handed to the view model. The cache file is kept
        // and overwritten by the next recording.
        if (clipFile.exists()) vm.setAudio(card.id, clipFile.readBytes())
    }

    // GetContent returns null when the picker is cancelled, and then nothing happens. The crop
    // runs in the composition's scope, so leaving the screen cancels it.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickPhotoAndCrop(vm, card, context, uri) }
    }
    // A grant starts recording at once, with no second tap. A denial only sets the message.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else message = when (language) {
            AppLanguage.PORTUGUESE -> "Sem microfone não dá para gravar."
            AppLanguage.SPANISH -> "Sin micrófono no se puede grabar."
            else -> "Without the microphone nothing can be recorded."
        }
    }

    // While redraw is true, the whole screen is replaced by the drawing screen. Only onReplace
    // does any work here, so a new drawing reaches the card only through vm.replaceDrawing. Any
    // script value other than "simplified" counts as traditional.
    if (redraw) {
        DrawPracticeScreen(
            ideogram = card.asIdeogram(),
            brushHex = settings.effectiveBrushHex,
            language = language,
            canSave = true,
            replaceCardId = card.id,
            replaceScriptTraditional = card.script != "simplified",
            onSave = { _, _, _, _ -> },
            onReplace = { bmp, acc, done -> vm.replaceDrawing(card.id, bmp, acc, done) },
            onClose = { redraw = false },
        )
        return
    }

    val accent = MaterialTheme.colorScheme.primary
    val secondary = MaterialTheme.colorScheme.onSurfaceVariant
    // The bitmap is decoded once per file name and decoded again only when the name changes.
    // decodeFile returns null for a missing or unreadable file, and then the image is skipped.
    val drawing = remember(card.imageFileName) {
        BitmapFactory.decodeFile(vm.mediaFile(card.imageFileName).path)?.asImageBitmap()
    }
    val photo = remember(card.photoFileName) {
        // No photo file name means no photo, and no decoding is attempted.
        card.photoFileName?.let { BitmapFactory.decodeFile(vm.mediaFile(it).path)?.asImageBitmap() }
    }
    val example = card.resolvedDefaultExample(catalog)

    PracticeScaffold(
        when (language) {
            AppLanguage.PORTUGUESE -> "Revisar"
            AppLanguage.SPANISH -> "Repasar"
            else -> "Review"
        },
        onClose,
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                drawing?.let {
                    Image(it, null, Modifier.size(96.dp).clip(RoundedCornerShape(12.dp)).background(Color.White))
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(card.character, fontSize = 40.sp)
                        if (card.hasDistinctScripts) {
                            // This shows the other script from the one on the card: simplified
                            // when the character is the traditional form, traditional otherwise.
                            Text(if (card.character == card.traditional) card.simplified else card.traditional, fontSize = 24.sp, color = secondary)
                        }
                        // The badge appears only when the card has a last difficulty.
                        card.lastDifficulty?.let { DifficultyBadge(it) }
                    }
                    Text(card.pinyin, color = accent, fontWeight = FontWeight.SemiBold)
                    Text("${card.accuracy}%", color = secondary, style = MaterialTheme.typography.labelMedium)
                }
            }
            // Each meaning is labelled with its language's display name, so every stored language
            // is listed, not only the UI language.
            card.allMeanings().forEach { (lng, text) ->
                Text("${lng.displayName}: $text", style = MaterialTheme.typography.bodyMedium)
            }

            // Only the quality number reaches onGrade. The difficulty supplies just the button
            // colour and label.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Qualities 1, 3 and 5 map back to HARD, MEDIUM and EASY.
                listOf(AnkiDifficulty.HARD to 1, AnkiDifficulty.MEDIUM to 3, AnkiDifficulty.EASY to 5).forEach { (d, q) ->
                    Button(
                        onClick = { onGrade(q) },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(d.colorArgb), contentColor = Color.White),
                    ) { Text(d.chinese, fontWeight = FontWeight.Bold) }
                }
            }

            // The default example appears only when one resolves against the catalog. It is spoken
            // through the view model's speak.
            example?.let { ex ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(ex.phrase, fontSize = 18.sp)
                        Text(ex.pinyin, color = secondary, style = MaterialTheme.typography.bodySmall)
                        Text(ex.meanings.text(language), color = secondary, style = MaterialTheme.typography.bodySmall)
                    }
                    IconButton(onClick = { vm.speak(ex.phrase) }) {
                        Icon(Icons.AutoMirrored.Filled.VolumeUp, null, tint = accent)
                    }
                }
            }
            card.userExamples.forEach { e ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(e.phrase, fontSize = 16.sp)
                        // trim removes the stray space when a part is empty. For example, an empty
                        // pinyin with the meaning "tea" gives " tea", which becomes "tea".
                        Text("${e.pinyin} ${e.meaning}".trim(), color = secondary, style = MaterialTheme.typography.bodySmall)
                    }
                    // The example is removed by its own id, so examples with equal phrases are
                    // removed one at a time.
                    IconButton(onClick = { vm.removeUserExample(card.id, e.id) }) {
                        Icon(Icons.Filled.Close, contentDescription = "${e.phrase} ×")
                    }
                }
            }
            OutlinedTextField(phrase, { phrase = it }, Modifier.fillMaxWidth(), label = {
                Text(when (language) { AppLanguage.PORTUGUESE -> "Frase"; AppLanguage.SPANISH -> "Frase"; else -> "Phrase" })
            })
            OutlinedTextField(pinyin, { pinyin = it }, Modifier.fillMaxWidth(), label = { Text("Pinyin") })
            OutlinedTextField(meaning, { meaning = it }, Modifier.fillMaxWidth(), label = {
                Text(when (language) { AppLanguage.PORTUGUESE -> "Significado"; AppLanguage.SPANISH -> "Significado"; else -> "Meaning" })
            })
            OutlinedButton(
                onClick = {
                    // The repository refuses a blank phrase; say so instead of failing silently.
                    if (phrase.isBlank()) {
                        message = when (language) {
                            AppLanguage.PORTUGUESE -> "Escreva a frase primeiro."
                            AppLanguage.SPANISH -> "Escribe la frase primero."
                            else -> "Write the phrase first."
                        }
                    } else {
                        // Only the phrase is checked. Pinyin and meaning may be empty and are
                        // passed as they are.
                        vm.addUserExample(card.id, phrase, pinyin, meaning)
                        phrase = ""; pinyin = ""; meaning = ""; message = null
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(when (language) { AppLanguage.PORTUGUESE -> "Adicionar exemplo"; AppLanguage.SPANISH -> "Añadir ejemplo"; else -> "Add example" })
            }
            message?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }

            OutlinedTextField(comment, { comment = it }, Modifier.fillMaxWidth(), label = {
                Text(when (language) { AppLanguage.PORTUGUESE -> "Comentário"; AppLanguage.SPANISH -> "Comentario"; else -> "Comment" })
            })
            // The comment is saved only when this button is pressed. Typing alone does not persist
            // it.
            OutlinedButton(onClick = { vm.updateComment(card.id, comment) }, modifier = Modifier.fillMaxWidth()) {
                Text(when (language) { AppLanguage.PORTUGUESE -> "Salvar comentário"; AppLanguage.SPANISH -> "Guardar comentario"; else -> "Save comment" })
            }

            photo?.let { Image(it, null, Modifier.size(160.dp).clip(RoundedCornerShape(12.dp))) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { pickPhoto.launch("image/*") }, modifier = Modifier.weight(1f)) {
                    Text(when (language) { AppLanguage.PORTUGUESE -> "Foto"; AppLanguage.SPANISH -> "Foto"; else -> "Photo" })
                }
                // The remove button is shown only while the card has a photo. Passing null to
                // setPhoto clears it.
                if (card.photoFileName != null) {
                    OutlinedButton(onClick = { vm.setPhoto(card.id, null) }, modifier = Modifier.weight(1f)) {
                        Text(when (language) { AppLanguage.PORTUGUESE -> "Remover foto"; AppLanguage.SPANISH -> "Quitar foto"; else -> "Remove photo" })
                    }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = {
                        when {
                            recorder != null -> stopRecording()
                            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                                PackageManager.PERMISSION_GRANTED -> startRecording()
                            else -> micPermission.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        if (recorder != null) {
                            when (language) { AppLanguage.PORTUGUESE -> "Parar"; AppLanguage.SPANISH -> "Detener"; else -> "Stop" }
                        } else {
                            when (language) { AppLanguage.PORTUGUESE -> "Gravar pronúncia"; AppLanguage.SPANISH -> "Grabar pronunciación"; else -> "Record pronunciation" }
                        }
                    )
                }
                // Play and remove appear only when the card has an audio file.
                card.audioFileName?.let { name ->
                    OutlinedButton(
                        onClick = {
                            player?.release()
                            player = runCatching {
                                MediaPlayer().apply { setDataSource(vm.mediaFile(name).path); prepare(); start() }
                            }.getOrNull()
                        },
                        modifier = Modifier.weight(1f),
                    ) { Text(when (language) { AppLanguage.PORTUGUESE -> "Ouvir"; AppLanguage.SPANISH -> "Escuchar"; else -> "Play" }) }
                    // Passing null to setAudio clears the card's clip. The player is not touched
                    // here.
                    IconButton(onClick = { vm.setAudio(card.id, null) }) {
                        Icon(Icons.Filled.Close, contentDescription = when (language) {
                            AppLanguage.PORTUGUESE -> "Remover áudio"; AppLanguage.SPANISH -> "Quitar audio"; else -> "Remove clip"
                        })
                    }
                }
            }

            // Setting redraw switches to the drawing screen on the next recomposition. Its onClose
            // sets the flag back.
            OutlinedButton(onClick = { redraw = true }, modifier = Modifier.fillMaxWidth()) {
                Text(when (language) { AppLanguage.PORTUGUESE -> "Redesenhar"; AppLanguage.SPANISH -> "Redibujar"; else -> "Redraw" })
            }
            Button(
                onClick = {
                    vm.deleteCard(card.id)
                    onClose()
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            ) {
                Text(when (language) { AppLanguage.PORTUGUESE -> "Apagar cartão"; AppLanguage.SPANISH -> "Borrar tarjeta"; else -> "Delete card" })
            }
        }
    }
}
