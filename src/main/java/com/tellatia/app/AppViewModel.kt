/*
 * Connects the UI to the app's preferences, Anki card store, ideogram catalog and practice
 * tracker. Reads are exposed as StateFlows or direct calls, and writes are launched in
 * viewModelScope so callers never block. bootstrap must run first: until its coroutine fills the
 * catalog, todayIdeogram returns null. Until the TextToSpeech engine reports success, the speech
 * language is left unset. Turning the island on or off, changing premium and changing the island
 * interval also start a refresh of the ongoing notification after the preference is stored.
 */
package com.tellatia.app

import android.graphics.Bitmap
import android.speech.tts.TextToSpeech

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider

import com.tellatia.app.data.UserSettings
import com.tellatia.app.domain.AnkiCard
import com.tellatia.app.domain.AppLanguage
import com.tellatia.app.domain.DailyIdeogramSelector
import com.tellatia.app.domain.Entitlements
import com.tellatia.app.domain.FluencyProgress
import com.tellatia.app.domain.Ideogram
import com.tellatia.app.domain.RefreshInterval
import com.tellatia.app.domain.TodayIdeogramSource
import com.tellatia.app.notification.IdeogramOngoingNotification
import com.tellatia.app.util.DevLog

import java.io.File
import java.util.Locale

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

class AppViewModel(private val app: TellatiaApp) : ViewModel() {
    /**
     * Created or replaced in bootstrap and shut down in onCleared, so only one engine is alive at
     * a time.
     */
    private var tts: TextToSpeech? = null

    /**
     * Started eagerly, so settings.value tracks the stored preferences for the ViewModel's whole
     * life. Before the first emission it holds the default UserSettings(), so synchronous readers
     * such as canSaveAnki and todayIdeogram may see defaults very early.
     */
    val settings: StateFlow<UserSettings> = app.prefs.settings
        .stateIn(viewModelScope, SharingStarted.Eagerly, UserSettings())

    init {
        // Debug logging follows the developer override setting.
        viewModelScope.launch {
            // Collects the preference flow directly rather than settings, and runs until
            // viewModelScope is cancelled. It sets the global DevLog flag on every emission.
            app.prefs.settings.collect { s -> DevLog.enabled = s.devOverrideEnabled }
        }
    }

    /**
     * Shared directly from the Anki store; it fills only when bootstrap calls app.anki.load.
     */
    val cards: StateFlow<List<AnkiCard>> = app.anki.cards

    /**
     * Empty until bootstrap's coroutine loads it, and todayIdeogram treats empty as no ideogram
     * yet.
     */
    private val _catalog = MutableStateFlow<List<Ideogram>>(emptyList())
    val catalog: StateFlow<List<Ideogram>> = _catalog.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    fun bootstrap() {
        viewModelScope.launch {
            DevLog.i("App", "bootstrap start")
            // These steps run one after another in a single coroutine, so the notification sync
            // starts only after both the catalog and the cards have loaded.
            _catalog.value = app.ideograms.loadAll()
            DevLog.d("Catalog", "loaded ${_catalog.value.size} ideograms")
            app.anki.load()
            DevLog.d("Anki", "cards=${app.anki.cards.value.size}")
            syncOngoingNotification()
            val s = settings.value
            DevLog.i("Entitlement", "premium=${s.isPremium} dev=${s.devOverrideEnabled} effective=${s.effectivePremium}")
        }
        // Until the engine reports back, speak is a no-op while tts is null, and the language is
        // not yet set. An engine from an earlier bootstrap (the activity was recreated) is released.
        tts?.shutdown()
        // The listener reads the field, not a local, so it configures whichever engine is current
        // when it fires.
        tts = TextToSpeech(app) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale.SIMPLIFIED_CHINESE
                DevLog.d("TTS", "ready")
            } else {
                DevLog.w("TTS", "init status=$status")
            }
        }
    }

    /**
     * Returns the launched Job. The setters below call this from inside their own coroutine, after
     * the preference write has returned.
     */
    fun syncOngoingNotification() = viewModelScope.launch {
        IdeogramOngoingNotification.refreshFromApp(app)
    }

    /**
     * nowSeconds is Unix time in whole seconds. Each call reads the current catalog and settings,
     * so a change of source or interval shows up on the next call.
     */
    fun todayIdeogram(nowSeconds: Long = System.currentTimeMillis() / 1000): Ideogram? {
        val cat = _catalog.value
        if (cat.isEmpty()) return null
        val s = settings.value
        return DailyIdeogramSelector.todayIdeogram(
            source = s.todaySource,
            epochSeconds = nowSeconds,
            widgetIntervalSeconds = s.effectiveWidgetInterval.seconds,
            islandIntervalSeconds = s.effectiveIslandInterval.seconds,
            catalog = cat,
            allowsIndependentStreams = s.allowsIndependentStreams
        )
    }

    /**
     * Recomputed on every call from the Anki store, using the weekly new-card goal from the
     * current settings.
     */
    fun fluency(): FluencyProgress = app.anki.fluencyProgress(settings.value.fluencyWeeklyNewGoal)

    fun savedToday(): Int = app.anki.savedTodayCount()

    fun speakDoneToday(): Boolean = app.practice.hasSpeakSuccessToday()

    fun practicePoints(): Int = app.practice.totalPoints

    /**
     * QUEUE_FLUSH drops anything still queued or playing, so repeated taps restart the speech
     * instead of stacking it.
     */
    fun speak(text: String) {
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "tellatia")
    }

    fun completeTutorial() = viewModelScope.launch { app.prefs.setTutorialDone(true) }
    fun replayTutorial() = viewModelScope.launch { app.prefs.setTutorialDone(false) }

    fun setLanguage(v: AppLanguage) = viewModelScope.launch { app.prefs.setLanguage(v) }
    fun setDailyGoal(v: Int) = viewModelScope.launch { app.prefs.setDailyGoal(v) }
    fun setWeeklyGoal(v: Int) = viewModelScope.launch { app.prefs.setWeeklyGoal(v) }
    fun setMonthlyGoal(v: Int) = viewModelScope.launch { app.prefs.setMonthlyGoal(v) }
    fun setWeeklyNewGoal(v: Int) = viewModelScope.launch { app.prefs.setWeeklyNewGoal(v) }
    fun setSpeakDuty(v: Boolean) = viewModelScope.launch { app.prefs.setSpeakDuty(v) }
    /**
     * The notification refresh is started only after the preference write returns, so it begins
     * once the new value is stored.
     */
    fun setIslandEnabled(v: Boolean) = viewModelScope.launch {
        app.prefs.setIslandEnabled(v)
        syncOngoingNotification()
    }
    fun setPremium(v: Boolean) = viewModelScope.launch {
        app.prefs.setPremium(v)
        syncOngoingNotification()
    }
    fun setDevOverride(v: Boolean) = viewModelScope.launch { app.prefs.setDevOverride(v) }
    fun setDevSimulatedPremium(v: Boolean) = viewModelScope.launch { app.prefs.setDevSimulatedPremium(v) }
    fun setTodaySource(v: TodayIdeogramSource) = viewModelScope.launch { app.prefs.setTodaySource(v) }
    fun setWidgetInterval(v: RefreshInterval) = viewModelScope.launch { app.prefs.setWidgetInterval(v) }
    fun setIslandInterval(v: RefreshInterval) = viewModelScope.launch {
        app.prefs.setIslandInterval(v)
        syncOngoingNotification()
    }
    fun setBrush(hex: String) = viewModelScope.launch { app.prefs.setBrush(hex) }
    fun setAccent(hex: String) = viewModelScope.launch { app.prefs.setAccent(hex) }

    fun onSpeakMatched() {
        // Every matched utterance passes the same fixed base of 10.
        app.practice.registerSpeakSuccess(base = 10)
    }

    fun canSaveAnki(): Boolean {
        val s = settings.value
        // The free or premium limit is decided by Entitlements from the effective premium flag and
        // today's save count.
        return Entitlements.canSaveAnkiToday(s.effectivePremium, app.anki.savedTodayCount())
    }

    fun saveDrawing(
        ideogram: Ideogram,
        bitmap: android.graphics.Bitmap,
        accuracyTrad: Int,
        accuracySimp: Int,
        onDone: (String) -> Unit
    ) {
        viewModelScope.launch {
            // The check runs inside the coroutine, right before the save, so it uses the count at
            // save time.
            if (!canSaveAnki()) {
                onDone("Free: 1 Anki save/day. Unlock Premium or try tomorrow.")
                return@launch
            }
            val count = app.anki.saveDrawing(ideogram, bitmap, accuracyTrad, accuracySimp)
            // XP is a quarter of the traditional accuracy, with a floor of 10. Accuracy 80 gives
            // max(10, 20) = 20, and accuracy 30 gives max(10, 7) = 10. Simplified accuracy does
            // not affect XP.
            val xp = maxOf(10, accuracyTrad / 4)
            app.practice.registerWriteSuccess(xp)
            // The store returns how many cards it wrote, and any count of two or more is reported
            // as two.
            onDone(if (count >= 2) "Saved 2 Anki cards." else "Saved Anki card.")
        }
    }

    fun review(cardId: String, quality: Int) = viewModelScope.launch {
        app.anki.review(cardId, quality)
    }

    fun deleteCard(cardId: String) = viewModelScope.launch { app.anki.delete(cardId) }

    fun replaceDrawing(cardId: String, bitmap: android.graphics.Bitmap, accuracy: Int, onDone: (String) -> Unit) {
        viewModelScope.launch {
            val updated = app.anki.replaceDrawing(cardId, accuracy, bitmap)
            // A null result means no card was replaced, so no XP is awarded. Otherwise the same
            // rule as saveDrawing applies: accuracy 60 gives 15.
            if (updated != null) {
                app.practice.registerWriteSuccess(maxOf(10, accuracy / 4))
                onDone("Drawing updated.")
            } else {
                onDone("Could not update drawing.")
            }
        }
    }

    fun updateComment(cardId: String, comment: String) = viewModelScope.launch {
        app.anki.updateComment(cardId, comment)
    }

    fun setPhoto(cardId: String, pngBytes: ByteArray?) = viewModelScope.launch {
        app.anki.setPhoto(cardId, pngBytes)
    }

    fun setAudio(cardId: String, data: ByteArray?) = viewModelScope.launch {
        app.anki.setAudio(cardId, data)
    }

    fun addUserExample(cardId: String, phrase: String, pinyin: String, meaning: String) = viewModelScope.launch {
        app.anki.addUserExample(cardId, phrase, pinyin, meaning)
    }

    fun removeUserExample(cardId: String, exampleId: String) = viewModelScope.launch {
        app.anki.removeUserExample(cardId, exampleId)
    }

    /**
     * A synchronous lookup; the name is passed to the store unchanged.
     */
    fun mediaFile(name: String): File = app.anki.mediaFile(name)

    override fun onCleared() {
        // Coroutines launched above are cancelled along with viewModelScope, but the speech engine
        // must be released explicitly.
        tts?.shutdown()
        super.onCleared()
    }

    class Factory(private val app: TellatiaApp) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored and an AppViewModel is always built. A request for any other class
         * receives this object, and the cast fails only where the caller uses it as that class.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return AppViewModel(app) as T
        }
    }
}
