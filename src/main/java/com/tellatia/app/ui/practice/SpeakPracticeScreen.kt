/*
 * Runs speech practice for one ideogram. The record button checks the RECORD_AUDIO permission and
 * asks for it if missing; then listen() installs a new listener and starts the shared recognizer
 * with a zh-CN free-form intent. The listener's result or error ends the attempt: it clears
 * listening, which re-enables the button, and writes a localized message coloured by messageOk. A
 * match calls onMatched at most once per attempt. The recognizer is created once for the
 * composable's life in composition and destroyed when it leaves.
 */
package com.tellatia.app.ui.practice

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.tellatia.app.domain.AppLanguage
import com.tellatia.app.domain.Ideogram
import com.tellatia.app.ui.components.IdeogramGlyphPair
import com.tellatia.app.ui.components.PracticeScaffold

/**
 * Say the character: Chinese speech recognition listens, and a result that contains the
 * traditional or the simplified form is a match.
 */
@Composable
fun SpeakPracticeScreen(
    card: Ideogram,
    language: AppLanguage,
    speak: (String) -> Unit,
    onMatched: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // listening is true from startListening until onResults or onError, and while it is true the
    // button is disabled.
    var listening by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var messageOk by remember { mutableStateOf(false) }
    // The recognizer is remembered, so every attempt reuses the same instance. The
    // DisposableEffect below destroys it.
    val recognizer = remember { SpeechRecognizer.createSpeechRecognizer(context) }
    DisposableEffect(recognizer) { onDispose { recognizer.destroy() } }

    fun listen() {
        // A fresh listener per attempt, so one attempt awards at most one match.
        var matched = false
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                listening = false
                // A null bundle or a missing list becomes empty. That goes to the no-match branch
                // with an empty "heard" text.
                val heard = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()
                // Any candidate counts, and containment is enough. For example, with 学 as the
                // simplified form, a result of 学习 is a match.
                if (heard.any { it.contains(card.traditional) || it.contains(card.simplified) }) {
                    if (!matched) {
                        matched = true
                        onMatched()
                    }
                    // The success message is set on every matching result, even after onMatched
                    // has already fired.
                    messageOk = true
                    message = when (language) {
                        AppLanguage.PORTUGUESE -> "Muito bem! +10"
                        AppLanguage.SPANISH -> "¡Muy bien! +10"
                        else -> "Well done! +10"
                    }
                } else {
                    messageOk = false
                    // Only the first candidate is shown, even though every candidate was checked
                    // for a match.
                    val said = heard.firstOrNull().orEmpty()
                    message = when (language) {
                        AppLanguage.PORTUGUESE -> "Tente de novo (ouvi: $said)"
                        AppLanguage.SPANISH -> "Inténtalo de nuevo (oí: $said)"
                        else -> "Try again (heard: $said)"
                    }
                }
            }

            override fun onError(error: Int) {
                listening = false
                messageOk = false
                // The error is shown as the raw SpeechRecognizer error code.
                message = when (language) {
                    AppLanguage.PORTUGUESE -> "Não entendi (erro $error). Tente de novo."
                    AppLanguage.SPANISH -> "No entendí (error $error). Inténtalo de nuevo."
                    else -> "Didn't catch that (error $error). Try again."
                }
            }

            // The remaining callbacks are required by the interface and do nothing. Partial
            // results are never requested.
            override fun onReadyForSpeech(params: Bundle?) = Unit
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            override fun onPartialResults(partialResults: Bundle?) = Unit
            override fun onEvent(eventType: Int, params: Bundle?) = Unit
        })
        // The recognition language is fixed to zh-CN, whatever the app language. The free-form
        // model does not limit the result to a word list.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
        // The old message is cleared and listening is set before starting, so the button is
        // disabled for the whole attempt.
        message = null
        listening = true
        // startListening runs here on the main thread, from a click or the permission callback.
        recognizer.startListening(intent)
    }

    val micPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // A grant starts listening at once, without another tap.
            listen()
        } else {
            messageOk = false
            message = when (language) {
                AppLanguage.PORTUGUESE -> "Sem permissão do microfone não dá para ouvir."
                AppLanguage.SPANISH -> "Sin permiso del micrófono no se puede escuchar."
                else -> "Without microphone permission I can't listen."
            }
        }
    }

    val title = when (language) {
        AppLanguage.PORTUGUESE -> "Falar"
        AppLanguage.SPANISH -> "Hablar"
        else -> "Speak"
    }
    PracticeScaffold(title, onClose) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            IdeogramGlyphPair(card.traditional, card.simplified, language)
            Text(card.pinyin, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
            // The playback button always speaks the traditional form.
            IconButton(onClick = { speak(card.traditional) }) {
                Icon(Icons.AutoMirrored.Filled.VolumeUp, null, tint = MaterialTheme.colorScheme.primary)
            }
            Button(
                onClick = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                    ) listen() else micPermission.launch(Manifest.permission.RECORD_AUDIO)
                },
                enabled = !listening,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Filled.Mic, null, modifier = Modifier.padding(end = 8.dp))
                Text(
                    if (listening) {
                        when (language) {
                            AppLanguage.PORTUGUESE -> "Ouvindo…"
                            AppLanguage.SPANISH -> "Escuchando…"
                            else -> "Listening…"
                        }
                    } else {
                        when (language) {
                            AppLanguage.PORTUGUESE -> "Gravar"
                            AppLanguage.SPANISH -> "Grabar"
                            else -> "Record"
                        }
                    }
                )
            }
            message?.let {
                Text(
                    it,
                    color = if (messageOk) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
