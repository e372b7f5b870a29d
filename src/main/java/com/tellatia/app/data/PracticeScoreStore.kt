/*
 * Stores practice points and the date of the latest speaking success in private shared
 * preferences. Speak successes stamp today and add points, write successes only add points, and
 * the stamp tells whether a speak success already happened today.
 */
package com.tellatia.app.data

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PracticeScoreStore(context: Context) {

    private val prefs = context.getSharedPreferences("tellatia_practice", Context.MODE_PRIVATE)

    var totalPoints: Int
        get() = prefs.getInt(KEY_POINTS, 0)
        private set(v) {
            prefs.edit().putInt(KEY_POINTS, v).apply()
        }

    fun hasSpeakSuccessToday(now: Long = System.currentTimeMillis()): Boolean {
        return prefs.getString(KEY_LAST_SPEAK_DAY, null) == dayString(now)
    }

    fun registerSpeakSuccess(base: Int = 10): Int {
        val today = dayString(System.currentTimeMillis())

        prefs.edit().putString(KEY_LAST_SPEAK_DAY, today).apply()

        // For example, a stored 40 plus the default base of 10 saves 50.
        totalPoints += base
        return base
    }

    fun registerWriteSuccess(base: Int): Int {
        totalPoints += base
        return base
    }

    private fun dayString(now: Long): String {
        // Uses the default time zone, so the day rolls over at local midnight.
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(now))
    }

    private companion object {
        const val KEY_POINTS = "points"

        const val KEY_LAST_SPEAK_DAY = "lastSpeakDay"
    }
}
