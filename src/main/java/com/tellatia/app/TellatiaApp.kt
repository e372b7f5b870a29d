/*
 * Builds the app's four repositories once per process in onCreate and exposes them read-only, with
 * a static instance for code that has no Context.
 */
package com.tellatia.app

import android.app.Application
import com.tellatia.app.data.AnkiRepository
import com.tellatia.app.data.IdeogramRepository
import com.tellatia.app.data.PracticeScoreStore
import com.tellatia.app.data.PreferencesRepository

class TellatiaApp : Application() {

    lateinit var ideograms: IdeogramRepository
        private set
    lateinit var prefs: PreferencesRepository
        private set
    lateinit var anki: AnkiRepository
        private set
    lateinit var practice: PracticeScoreStore
        private set

    override fun onCreate() {
        super.onCreate()
        // Reading instance or any repository before onCreate has run throws
        // UninitializedPropertyAccessException.
        instance = this
        ideograms = IdeogramRepository(this)
        prefs = PreferencesRepository(this)
        anki = AnkiRepository(this)
        practice = PracticeScoreStore(this)
    }

    companion object {
        lateinit var instance: TellatiaApp
            private set
    }
}
