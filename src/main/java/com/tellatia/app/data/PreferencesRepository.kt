/*
 * Stores the user's settings in one Preferences DataStore and offers them as a Flow of
 * UserSettings. Reads go through the settings mapping, which supplies a default for any key never
 * written and clamps the goal numbers. Writes go through typed setters, and all of them funnel
 * into one private edit helper. Some values are stored as strings rather than as the enum or
 * boolean they stand for, so each setter and the reader must agree on those strings.
 */
package com.tellatia.app.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.tellatia.app.domain.AppConstants
import com.tellatia.app.domain.AppLanguage
import com.tellatia.app.domain.FluencyGoals
import com.tellatia.app.domain.RefreshInterval
import com.tellatia.app.domain.TodayIdeogramSource

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The app's one preferences file, shared by every reader of the context. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "tellatia_settings")

/**
 * DataStore-backed app preferences.
 */
class PreferencesRepository(private val context: Context) {

    // The strings here are the stored key names. Renaming one leaves the old value under the old
    // name, so the reader would then fall back to its default.
    private object Keys {
        val language = stringPreferencesKey("appLanguage")
        val widgetInterval = intPreferencesKey("widgetRefreshInterval")
        val islandInterval = intPreferencesKey("islandRefreshInterval")
        val islandEnabled = booleanPreferencesKey("islandEnabled")
        val accent = stringPreferencesKey("accentColorHex")
        val brush = stringPreferencesKey("brushInkHex")
        val premium = booleanPreferencesKey("isPremium")
        val devOverride = booleanPreferencesKey("devOverrideEnabled")
        /**
         * The tier is kept as a string, and only the exact value "premium" counts as premium when
         * read.
         */
        val devTier = stringPreferencesKey("devSimulatedTier")
        val todaySource = stringPreferencesKey("todayIdeogramSource")
        val daily = intPreferencesKey("ankiDailyGoal")
        val weekly = intPreferencesKey("ankiWeeklyGoal")
        val monthly = intPreferencesKey("ankiMonthlyGoal")
        val weeklyNew = intPreferencesKey("fluencyWeeklyNewGoal")
        val speakDuty = booleanPreferencesKey("speakDailyObligationEnabled")
        val tutorial = booleanPreferencesKey("hasCompletedTutorial")
    }

    // This mapping reruns on every DataStore emission, so collectors get a fresh UserSettings
    // after each edit. Missing keys become defaults here and are never written back. For example,
    // an unset widget interval yields
    // RefreshInterval.fromSeconds(RefreshInterval.ONE_DAY.seconds).
    val settings: Flow<UserSettings> = context.dataStore.data.map { p ->
        UserSettings(
            language = AppLanguage.fromCode(p[Keys.language]),
            widgetInterval = RefreshInterval.fromSeconds(
                p[Keys.widgetInterval] ?: RefreshInterval.ONE_DAY.seconds,
            ),
            islandInterval = RefreshInterval.fromSeconds(
                p[Keys.islandInterval] ?: RefreshInterval.ONE_HOUR.seconds,
            ),
            islandEnabled = p[Keys.islandEnabled] ?: false,
            accentHex = p[Keys.accent] ?: AppConstants.DEFAULT_ACCENT_HEX,
            brushInkHex = p[Keys.brush] ?: "C45C26",
            isPremium = p[Keys.premium] ?: true,
            devOverrideEnabled = p[Keys.devOverride] ?: true,
            devSimulatedPremium = (p[Keys.devTier] ?: "premium") == "premium",
            todaySource = if (p[Keys.todaySource] == "island") {
                // Only the exact stored string "island" selects this source.
                TodayIdeogramSource.ISLAND
            } else {
                // A null key or any other string, including "widget", lands here.
                TodayIdeogramSource.WIDGET
            },
            ankiDailyGoal = FluencyGoals.clampDaily(p[Keys.daily] ?: FluencyGoals.DEFAULT_DAILY),
            ankiWeeklyGoal = FluencyGoals.clampWeekly(p[Keys.weekly] ?: FluencyGoals.DEFAULT_WEEKLY),
            ankiMonthlyGoal = FluencyGoals.clampMonthly(p[Keys.monthly] ?: FluencyGoals.DEFAULT_MONTHLY),
            fluencyWeeklyNewGoal = FluencyGoals.clampWeeklyNew(p[Keys.weeklyNew] ?: FluencyGoals.DEFAULT_WEEKLY_NEW),
            speakDailyObligationEnabled = p[Keys.speakDuty] ?: true,
            hasCompletedTutorial = p[Keys.tutorial] ?: false,
        )
    }

    // The language is saved by its code and read back through AppLanguage.fromCode, which also
    // receives null when nothing has been saved.
    suspend fun setLanguage(v: AppLanguage) = edit { it[Keys.language] = v.code }
    suspend fun setWidgetInterval(v: RefreshInterval) = edit { it[Keys.widgetInterval] = v.seconds }
    suspend fun setIslandInterval(v: RefreshInterval) = edit { it[Keys.islandInterval] = v.seconds }
    suspend fun setIslandEnabled(v: Boolean) = edit { it[Keys.islandEnabled] = v }
    suspend fun setAccent(hex: String) = edit { it[Keys.accent] = hex }
    suspend fun setBrush(hex: String) = edit { it[Keys.brush] = hex }
    suspend fun setPremium(v: Boolean) = edit { it[Keys.premium] = v }
    suspend fun setDevOverride(v: Boolean) = edit { it[Keys.devOverride] = v }
    // Writing true stores "premium", which reads back as true; writing false stores "free", which
    // reads back as false.
    suspend fun setDevSimulatedPremium(v: Boolean) =
        edit { it[Keys.devTier] = if (v) "premium" else "free" }
    suspend fun setTodaySource(v: TodayIdeogramSource) =
        edit { it[Keys.todaySource] = if (v == TodayIdeogramSource.ISLAND) "island" else "widget" }
    // The goals are clamped both before storing and again on read, so a value that is out of range
    // in the file still comes out within FluencyGoals' limits.
    suspend fun setDailyGoal(v: Int) = edit { it[Keys.daily] = FluencyGoals.clampDaily(v) }
    suspend fun setWeeklyGoal(v: Int) = edit { it[Keys.weekly] = FluencyGoals.clampWeekly(v) }
    suspend fun setMonthlyGoal(v: Int) = edit { it[Keys.monthly] = FluencyGoals.clampMonthly(v) }
    suspend fun setWeeklyNewGoal(v: Int) = edit { it[Keys.weeklyNew] = FluencyGoals.clampWeeklyNew(v) }
    suspend fun setSpeakDuty(v: Boolean) = edit { it[Keys.speakDuty] = v }
    suspend fun setTutorialDone(v: Boolean) = edit { it[Keys.tutorial] = v }

    // DataStore.edit runs the block as one atomic read-modify-write and suspends until the change
    // is persisted. The settings flow then emits the updated values.
    private suspend fun edit(block: (MutablePreferences) -> Unit) {
        context.dataStore.edit(block)
    }
}
