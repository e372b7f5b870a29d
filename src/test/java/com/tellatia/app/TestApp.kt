package com.tellatia.app

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tellatia.app.data.dataStore
import kotlinx.coroutines.runBlocking

/** Test helpers: the app as it starts, from a clean preferences file. */
val app: TellatiaApp get() = ApplicationProvider.getApplicationContext()

/**
 * The DataStore delegate outlives one test's application, so each start clears it first; then
 * [setup] may store what the test needs before MainActivity opens.
 */
fun launchApp(tutorialDone: Boolean = true, setup: suspend TellatiaApp.() -> Unit = {}): ActivityScenario<MainActivity> {
    runBlocking {
        app.dataStore.edit { it.clear() }
        app.prefs.setTutorialDone(tutorialDone)
        app.setup()
    }
    return ActivityScenario.launch(MainActivity::class.java)
}

fun ComposeTestRule.onAllNodesWithTextCount(text: String, substring: Boolean = false): Int =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().size

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithTextCount(text, substring) > 0 }

/** Waits for work that ends off the main thread and resumes on it, idling the UI between checks. */
fun ComposeTestRule.awaitTrue(condition: () -> Boolean) {
    repeat(200) {
        if (condition()) return
        waitForIdle()
        Thread.sleep(50)
    }
    throw AssertionError("condition not met in 10 s")
}
